/*
 * Applies an operator's approve-or-reject decision to a faction's pending war justification. The
 * packet carries the requesting faction's id and the decision flag. handle runs on the server
 * thread, requires permission level 3, and acts only while that faction's war data awaits admin
 * approval and names an enemy. Approval starts the justification on both factions' war data, and
 * rejection resets both; either way, both factions get conflict-history entries. The data is then
 * marked dirty and every online member of both factions is resynced; notifyFaction and syncFaction
 * share the same online-member lookup.
 */
package me.lanralio.factionfriction.network;

import java.util.UUID;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.event.ChatEventHandler;
import me.lanralio.factionfriction.faction.Faction;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketAdminWarDecision implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PacketAdminWarDecision> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("factionfriction", "admin_war_decision"));

    public static final StreamCodec<FriendlyByteBuf, PacketAdminWarDecision> STREAM_CODEC = StreamCodec.of(
            (buf, val) -> encode(buf, val),
            buf -> decode(buf)
    );
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private final UUID attackerId;
    private final boolean approved;

    public PacketAdminWarDecision(UUID attackerId, boolean approved) {
        this.attackerId = attackerId;
        this.approved = approved;
    }

    /**
     * The field order (UUID, then boolean) must match the reads in decode.
     */
    public static void encode(FriendlyByteBuf buf, PacketAdminWarDecision msg) {
        buf.writeUUID(msg.attackerId);
        buf.writeBoolean(msg.approved);
    }

    public static PacketAdminWarDecision decode(FriendlyByteBuf buf) {
        return new PacketAdminWarDecision(buf.readUUID(), buf.readBoolean());
    }

    public static void handle(PacketAdminWarDecision msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer admin = (ServerPlayer) context.player();
            // Players below permission level 3 are ignored silently, with no message sent back.
            if (!admin.hasPermissions(3)) return;

            FactionManager manager = FactionManager.get(admin.getServer());
            Faction attacker = manager.getFactionById(msg.attackerId);
            if (attacker == null) return;

            // Only a pending request that names an enemy is decided; any other state drops the
            // packet silently.
            if (!attacker.getWarData().awaitingAdminApproval || attacker.getWarData().enemyFactionId == null) return;

            Faction defender = manager.getFactionById(attacker.getWarData().enemyFactionId);
            // If the enemy faction no longer exists, only the requesting faction's war data is
            // reset and saved, with no notifications or sync.
            if (defender == null) {
                attacker.getWarData().reset();
                manager.setDirty();
                return;
            }

            if (msg.approved) {
                // The shared starter from PacketJustifyWar moves both factions' war data into
                // justification.
                PacketJustifyWar.beginJustification(attacker.getWarData(), defender.getWarData());
                attacker.addConflictHistory("War justification approved by " + admin.getGameProfile().getName());
                defender.addConflictHistory("War justification from " + attacker.getName() + " approved by an operator");
                notifyFaction(admin, attacker, Component.translatable("msg.factionfriction.justify_war.admin_approved"));
                notifyFaction(admin, defender, Component.translatable("msg.factionfriction.justify_war.admin_approved_enemy", attacker.getName()));
            } else {
                // On rejection only the requesting faction is messaged; the other side gets a
                // history entry but no notification.
                attacker.addConflictHistory("War justification against " + defender.getName() + " rejected by " + admin.getGameProfile().getName());
                defender.addConflictHistory("War justification from " + attacker.getName() + " rejected by an operator");
                attacker.getWarData().reset();
                defender.getWarData().reset();
                notifyFaction(admin, attacker, Component.translatable("msg.factionfriction.justify_war.admin_rejected"));
            }

            // One setDirty covers both branches, so either outcome is persisted.
            manager.setDirty();
            syncFaction(admin, attacker);
            syncFaction(admin, defender);
        });
    }

    /**
     * Members who are not online are skipped, and the message is not kept for them.
     */
    private static void notifyFaction(ServerPlayer source, Faction faction, Component message) {
        for (UUID id : faction.getMembers().keySet()) {
            ServerPlayer player = SwitchyIdentity.online(source.getServer(), id);
            if (player != null) {
                NotificationUtil.send(player, message);
            }
        }
    }

    /**
     * Both factions are synced because either branch can change both sides' war data.
     */
    private static void syncFaction(ServerPlayer source, Faction faction) {
        for (UUID id : faction.getMembers().keySet()) {
            ServerPlayer player = SwitchyIdentity.online(source.getServer(), id);
            if (player != null) {
                ChatEventHandler.syncFactionToClient(player);
            }
        }
    }
}
