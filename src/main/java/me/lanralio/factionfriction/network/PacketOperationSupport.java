/*
 * Runs the support flow for war operations: one faction asks to join another faction's operation,
 * and the operation owner approves or rejects the request. The payload is an action plus a faction
 * name of up to 64 characters. process runs on the main thread and requires the sender to pass
 * isAuthority in their own faction. REQUEST adds the sender's faction to the target operation's
 * pendingSupportFactions. APPROVE and REJECT take a faction out of that set, and APPROVE also adds
 * it to approvedSupportFactions. Each accepted change marks FactionManager dirty and notifies the
 * other faction's online members.
 */
package me.lanralio.factionfriction.network;

import java.util.UUID;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.faction.OperationData;
import me.lanralio.factionfriction.util.WarOperationUtil;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketOperationSupport implements CustomPacketPayload {
    public enum Action { REQUEST, APPROVE, REJECT }
    public static final Type<PacketOperationSupport> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("factionfriction","operation_support"));
    public static final StreamCodec<FriendlyByteBuf, PacketOperationSupport> STREAM_CODEC = StreamCodec.of((b,m)->encode(b,m), b->decode(b));
    private final Action action; private final String factionName;
    public PacketOperationSupport(Action action, String factionName) { this.action = action; this.factionName = factionName; }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    public static void encode(FriendlyByteBuf buf, PacketOperationSupport msg) { buf.writeEnum(msg.action); buf.writeUtf(msg.factionName, 64); }
    public static PacketOperationSupport decode(FriendlyByteBuf buf) { return new PacketOperationSupport(buf.readEnum(Action.class), buf.readUtf(64)); }
    public static void handle(PacketOperationSupport msg, IPayloadContext context) {
        context.enqueueWork(() -> process((ServerPlayer) context.player(), msg));
    }

    private static void process(ServerPlayer player, PacketOperationSupport msg) {
        FactionManager m = FactionManager.get(player.getServer());
        Faction actor = m.getFactionByPlayer(SwitchyIdentity.id(player));
        if (actor == null || !WarOperationUtil.isAuthority(actor.getMembers().get(SwitchyIdentity.id(player)))) return;
        // For REQUEST, factionName names the faction that owns the operation the actor wants to
        // support.
        if (msg.action == Action.REQUEST) {
            Faction attacker = m.getFactionByNameOrSlug(msg.factionName);
            // The request is refused if the target is the actor's own faction, if the target lists
            // the actor as an ally, or if the actor is already in an operation.
            if (attacker == null || attacker.getId().equals(actor.getId()) || attacker.getAllies().contains(actor.getId()) || WarOperationUtil.isFactionInOperation(m, actor.getId())) return;
            // A draft operation takes precedence over the active one.
            OperationData op = attacker.getWarData().draftOperation != null ? attacker.getWarData().draftOperation : attacker.getWarData().activeOperation;
            // Requests are refused once the operation is ACTIVE, and the defender cannot sign up
            // to support an attack on itself.
            if (op == null || op.state == OperationData.State.ACTIVE || actor.getId().equals(op.defenderFactionId)) return;
            op.pendingSupportFactions.add(actor.getId());
            m.setDirty();
            notifyFaction(player, attacker, Component.translatable("msg.factionfriction.operation.support_requested", actor.getName(), op.name));
            return;
        }
        // For APPROVE and REJECT, the actor is the operation owner and factionName names the
        // supporting faction.
        OperationData op = actor.getWarData().draftOperation != null ? actor.getWarData().draftOperation : actor.getWarData().activeOperation;
        Faction supporter = m.getFactionByNameOrSlug(msg.factionName);
        // && binds tighter than ||, so the in-operation check applies only to APPROVE. remove runs
        // last, so any earlier failure leaves the pending entry in place. When remove returns
        // false there was no pending request, so a duplicate or unknown answer changes nothing.
        if (op == null || supporter == null || msg.action == Action.APPROVE && WarOperationUtil.isFactionInOperation(m, supporter.getId()) || !op.pendingSupportFactions.remove(supporter.getId())) return;
        if (msg.action == Action.APPROVE) op.approvedSupportFactions.add(supporter.getId());
        // While the operation is PREPARING, forces are reassigned after either answer so the
        // current supporter set is reflected.
        if (op.state == OperationData.State.PREPARING) WarOperationUtil.assignForces(op, actor, m.getFactionById(op.defenderFactionId), m, player.getServer());
        m.setDirty();
        notifyFaction(player, supporter, Component.translatable(msg.action == Action.APPROVE ? "msg.factionfriction.operation.support_approved" : "msg.factionfriction.operation.support_rejected", op.name));
    }

    /**
     * Members for whom SwitchyIdentity.online returns null are treated as offline and receive
     * nothing.
     */
    private static void notifyFaction(ServerPlayer source, Faction faction, Component message) {
        for (UUID id : faction.getMembers().keySet()) {
            ServerPlayer member = SwitchyIdentity.online(source.getServer(), id);
            if (member != null) NotificationUtil.send(member, message);
        }
    }
}
