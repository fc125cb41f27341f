/*
 * Launches the faction's saved draft operation on a client's request. The payload is empty. The
 * handler looks up the sender's faction and, if it holds a draftOperation, rebuilds parallel lists
 * of target chunks and allocation percentages from the draft's attacks. It then hands them to the
 * same OperationLaunchService.process path that PacketLaunchAttack uses.
 */
package me.lanralio.factionfriction.network;

import java.util.ArrayList;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.faction.OperationAttack;
import me.lanralio.factionfriction.faction.OperationData;
import me.lanralio.factionfriction.util.OperationLaunchService;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketLaunchDraft implements CustomPacketPayload {

    public static final Type<PacketLaunchDraft> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("factionfriction", "launch_draft"));
    public static final StreamCodec<FriendlyByteBuf, PacketLaunchDraft> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> PacketLaunchDraft.encode(buf, msg),
            buf -> PacketLaunchDraft.decode(buf)
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The packet has no fields, so nothing is written and decode returns a fresh empty instance.
     */
    public static void encode(final FriendlyByteBuf buf, final PacketLaunchDraft msg) {}

    public static PacketLaunchDraft decode(final FriendlyByteBuf buf) {
        return new PacketLaunchDraft();
    }

    public static void handle(final PacketLaunchDraft msg, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            Faction faction = FactionManager.get(player.getServer()).getFactionByPlayer(SwitchyIdentity.id(player));
            OperationData draft = faction == null ? null : faction.getWarData().draftOperation;
            // Without a faction or a saved draft the request is dropped silently, with no message
            // to the player.
            if (draft == null) return;
            ArrayList<Long> targets = new ArrayList<>();
            ArrayList<Integer> allocations = new ArrayList<>();
            // Targets and allocations are filled in the draft's attack order, so index i of each
            // list describes the same attack.
            for (OperationAttack attack : draft.attacks) {
                targets.add(attack.chunkLong());
                allocations.add(attack.allocationPercent);
            }
            // The draft flag is passed as false, the value PacketLaunchAttack carries as
            // saveDraft.
            OperationLaunchService.process(player, draft.name, targets, allocations, false);
        });
    }
}
