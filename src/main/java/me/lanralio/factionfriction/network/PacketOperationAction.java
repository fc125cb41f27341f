/*
 * Lets a player ask the server to abort their faction's war operation or to surrender. The client
 * sends a single enum value. On the server, handle resolves the sender's faction through
 * SwitchyIdentity, checks the sender's rank with WarOperationUtil.isAuthority, and dispatches to
 * OperationTickService. Surrender takes the attacker path when the faction itself holds an active
 * operation and the defender path otherwise.
 */
package me.lanralio.factionfriction.network;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.util.OperationTickService;
import me.lanralio.factionfriction.util.WarOperationUtil;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketOperationAction implements CustomPacketPayload {
    /**
     * Sent with writeEnum, which encodes the constant's ordinal, so reordering these constants
     * changes what a received value means.
     */
    public enum Action { ABORT, SURRENDER }
    public static final Type<PacketOperationAction> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("factionfriction","operation_action"));
    public static final StreamCodec<FriendlyByteBuf, PacketOperationAction> STREAM_CODEC = StreamCodec.of((b,m)->encode(b,m), b->decode(b));
    private final Action action;
    public PacketOperationAction(Action action) { this.action = action; }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    public static void encode(FriendlyByteBuf buf, PacketOperationAction msg) { buf.writeEnum(msg.action); }
    public static PacketOperationAction decode(FriendlyByteBuf buf) { return new PacketOperationAction(buf.readEnum(Action.class)); }
    public static void handle(PacketOperationAction msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The cast relies on this payload being handled on the server, where the context
            // player is a ServerPlayer.
            ServerPlayer player = (ServerPlayer) context.player();
            FactionManager manager = FactionManager.get(player.getServer());
            Faction faction = manager.getFactionByPlayer(SwitchyIdentity.id(player));
            // Non-members and members whose rank fails isAuthority are ignored silently, with no
            // message sent back.
            if (faction == null || !WarOperationUtil.isAuthority(faction.getMembers().get(SwitchyIdentity.id(player)))) return;
            // Anything that is not ABORT is SURRENDER. A non-null activeOperation marks this
            // faction as the attacker; otherwise it is treated as the defender.
            if (msg.action == Action.ABORT) OperationTickService.beginAbort(player.getServer(), manager, faction);
            else if (faction.getWarData().activeOperation != null) OperationTickService.surrenderAttacker(player.getServer(), manager, faction);
            else OperationTickService.surrenderDefender(player.getServer(), manager, faction);
        });
    }
}
