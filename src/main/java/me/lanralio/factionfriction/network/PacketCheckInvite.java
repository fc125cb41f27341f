/*
 * Empty request payload. The server answers with the sender's invite state through
 * PacketSyncInvite, then resyncs the sender's faction data and claim overlay.
 */
package me.lanralio.factionfriction.network;

import java.util.UUID;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.compat.xaero.XaeroClaimSync;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.event.ChatEventHandler;
import me.lanralio.factionfriction.faction.Faction;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketCheckInvite implements CustomPacketPayload {
    public static final Type<PacketCheckInvite> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("factionfriction", "check_invite"));

    public static final StreamCodec<FriendlyByteBuf, PacketCheckInvite> STREAM_CODEC =
            StreamCodec.of((buf, msg) -> PacketCheckInvite.encode(buf, msg),
                    buf -> PacketCheckInvite.decode(buf));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void encode(FriendlyByteBuf buf, PacketCheckInvite msg) {}
    public static PacketCheckInvite decode(FriendlyByteBuf buf) {
        return new PacketCheckInvite(); }

    public static void handle(PacketCheckInvite msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) return;
            FactionManager manager = FactionManager.get(player.getServer());
            // If the invite names a faction that no longer exists, the reply reports no invite and
            // an empty name.
            UUID factionId = manager.getInvite(SwitchyIdentity.id(player));
            boolean hasInvite = false;
            String factionName = "";
            if (factionId != null) {
                Faction faction = manager.getFactionById(factionId);
                if (faction != null) {
                    hasInvite = true;
                    factionName = faction.getName();
                }
            }
            FFNetwork.sendToPlayer(player, new PacketSyncInvite(hasInvite, factionName));
            ChatEventHandler.syncFactionToClient(player);
            XaeroClaimSync.sendTo(player);
        });
    }
}
