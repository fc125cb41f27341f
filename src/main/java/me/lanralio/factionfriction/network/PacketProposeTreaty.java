/*
 * Sends a peace offer from the sender's faction to the faction it is at war with. The payload is
 * empty, so the server derives everything from the sender. handle checks, in order, that the
 * sender belongs to a faction and holds a rank of LEADER, CO_LEADER or CREATOR. It then requires
 * an enemy to be set, no outgoing or incoming operation, an enemy faction that still exists, and
 * no offer already pending. On success it sets incomingPeaceRequest on the enemy's WarData, marks
 * the manager dirty, and notifies both sides, using raid-specific message keys when the sender's
 * war has a raid active.
 */
package me.lanralio.factionfriction.network;

import java.util.UUID;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.faction.FactionRank;
import me.lanralio.factionfriction.faction.WarData;
import me.lanralio.factionfriction.util.WarOperationUtil;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketProposeTreaty implements CustomPacketPayload {
    public static final Type<PacketProposeTreaty> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("factionfriction", "propose_treaty"));

    public static final StreamCodec<FriendlyByteBuf, PacketProposeTreaty> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> encode(buf, msg),
                    buf -> decode(buf)
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The packet is a bare signal, so encode writes nothing and decode just returns a new
     * instance.
     */
    public static void encode(FriendlyByteBuf buf, PacketProposeTreaty msg) {}
    public static PacketProposeTreaty decode(FriendlyByteBuf buf) {
        return new PacketProposeTreaty();
    }

    public static void handle(PacketProposeTreaty msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) return;

            FactionManager manager = FactionManager.get(player.getServer());
            Faction myFaction = manager.getFactionByPlayer(SwitchyIdentity.id(player));
            if (myFaction == null) return;

            FactionRank senderRank = myFaction.getMembers().get(SwitchyIdentity.id(player));
            // Any other rank, including null, is answered with the no_permission message.
            if (senderRank != FactionRank.LEADER && senderRank != FactionRank.CO_LEADER && senderRank != FactionRank.CREATOR) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.propose_treaty.no_permission"));
                return;
            }

            WarData myWar = myFaction.getWarData();
            if (myWar.enemyFactionId == null) return; // Only when at war

            // Blocked while this faction runs an active operation or one is incoming against it
            if (myWar.activeOperation != null
                    || WarOperationUtil.findIncomingOperation(
                            manager, myFaction.getId()) != null) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.propose_treaty.operation_active"));
                return;
            }

            // If the enemy id no longer resolves to a faction, the handler returns without telling
            // the sender.
            Faction enemyFaction = manager.getFactionById(myWar.enemyFactionId);
            if (enemyFaction == null) return;

            WarData enemyWar = enemyFaction.getWarData();
            // The flag lives on the recipient's WarData, so a second offer while one is pending is
            // refused with already_sent instead of being sent again.
            if (enemyWar.incomingPeaceRequest) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.propose_treaty.already_sent"));
                return;
            }

            // Set the flag on the enemy faction
            enemyWar.incomingPeaceRequest = true;
            // Marked dirty so the new flag is saved with the faction data.
            manager.setDirty();

            MinecraftServer server = player.getServer();

            // Notify enemy members who are currently online
            {
                // The raid choice is read from the sender's WarData, not the enemy's.
                boolean raid = myWar.isRaidActive;
                notifyFaction(server, enemyFaction, Component.translatable(raid ? "msg.factionfriction.propose_treaty.notify_target_raid" : "msg.factionfriction.propose_treaty.notify_target", myFaction.getName()));
            }
            
            // The sender's confirmation uses the same raid test as the enemy's message, so both
            // sides see matching wording.
            NotificationUtil.send(player, Component.translatable(myWar.isRaidActive ? "msg.factionfriction.propose_treaty.sent_raid" : "msg.factionfriction.propose_treaty.sent", enemyFaction.getName()));
        });
    }

    /**
     * Iterates every member id, skipping anyone SwitchyIdentity.online does not resolve to an
     * online player.
     */
    private static void notifyFaction(MinecraftServer server, Faction faction, Component message) {
        for (UUID memberId : faction.getMembers().keySet()) {
            ServerPlayer member = SwitchyIdentity.online(server, memberId);
            if (member != null) {
                NotificationUtil.send(member, message);
            }
        }
    }
}
