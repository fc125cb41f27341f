/*
 * Handles a client request to propose or break an alliance with another faction, which is named by
 * text. The payload carries the target faction name and an int action, which the codec writes and
 * reads in that order, and the handler runs on the server's main thread through enqueueWork. It
 * resolves the sender's faction and rank, refuses senders who are not LEADER, CO_LEADER or
 * CREATOR, and refuses invalid targets. It then either records an incoming request on the target
 * or dissolves the alliance on both sides with a cooldown. Players learn the result through
 * NotificationUtil, and notifyFaction sends a message to every online member of a faction.
 */
package me.lanralio.factionfriction.network;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.config.FFConfig;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.faction.FactionRank;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketManageAlliance implements CustomPacketPayload {
    public static final Type<PacketManageAlliance> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("factionfriction", "manage_alliance"));
    public static final StreamCodec<FriendlyByteBuf, PacketManageAlliance> STREAM_CODEC = StreamCodec.of(
        (buf, msg) -> PacketManageAlliance.encode(buf, msg),
        buf -> PacketManageAlliance.decode(buf)
    );

    private final String targetName;
    /**
     * 0 proposes an alliance and 1 breaks one; any other value passes every check and then changes
     * nothing.
     */
    private final int action;

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public PacketManageAlliance(String targetName, int action) {
        this.targetName = targetName;
        this.action = action;
    }

    public static void encode(FriendlyByteBuf buf, PacketManageAlliance msg) {
        buf.writeUtf(msg.targetName);
        buf.writeInt(msg.action);
    }

    public static PacketManageAlliance decode(FriendlyByteBuf buf) {
        return new PacketManageAlliance(buf.readUtf(), buf.readInt());
    }

    public static void handle(PacketManageAlliance msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) return;

            FactionManager manager = FactionManager.get(player.getServer());
            Faction myFaction = manager.getFactionByPlayer(SwitchyIdentity.id(player));

            if (myFaction == null) return;

            // A sender with no entry in the member map gets a null rank, which matches none of the
            // three allowed ranks and is refused like a low one.
            FactionRank rank = myFaction.getMembers().get(SwitchyIdentity.id(player));
            if (rank != FactionRank.LEADER && rank != FactionRank.CO_LEADER && rank != FactionRank.CREATOR) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.alliance.no_permission"));
                return;
            }

            Faction targetFaction = manager.getFactionByName(msg.targetName);
            // Naming your own faction is also refused, so a faction can never ally with itself or
            // break with itself.
            if (targetFaction == null || targetFaction.getId().equals(myFaction.getId())) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.alliance.invalid_faction"));
                return;
            }

            MinecraftServer server = player.getServer();

            if (msg.action == 0) {
                // --- PROPOSE ALLIANCE ---
                if (myFaction.getAllies().contains(targetFaction.getId())) {
                    NotificationUtil.send(player, Component.translatable("msg.factionfriction.alliance.already_allied"));
                    return;
                }

                targetFaction.getIncomingAllianceRequests().add(myFaction.getId());
                manager.setDirty();

                notifyFaction(server, targetFaction, Component.translatable("msg.factionfriction.alliance.proposal_received", myFaction.getName()));
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.alliance.proposal_sent", targetFaction.getName()));

            } else if (msg.action == 1) {
                // --- BREAK ALLIANCE ---
                if (!myFaction.getAllies().contains(targetFaction.getId())) {
                    NotificationUtil.send(player, Component.translatable("msg.factionfriction.alliance.not_allied"));
                    return;
                }

                // Both ally lists are edited so the relation stays symmetric.
                myFaction.getAllies().remove(targetFaction.getId());
                targetFaction.getAllies().remove(myFaction.getId());
                // With a configured cooldown of 24 hours, TimeUnit gives 86,400,000 ms, which is
                // added to the current wall-clock time; the same end value is stored on both
                // factions, each keyed by the other's id.
                long cooldownEnd = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(FFConfig.ALLIANCE_BREAK_COOLDOWN_HOURS.get());
                myFaction.setAllianceBreakCooldownEnd(targetFaction.getId(), cooldownEnd);
                targetFaction.setAllianceBreakCooldownEnd(myFaction.getId(), cooldownEnd);
                manager.setDirty();

                notifyFaction(server, myFaction, Component.translatable("msg.factionfriction.alliance.broken", targetFaction.getName(), FFConfig.ALLIANCE_BREAK_COOLDOWN_HOURS.get()));
                notifyFaction(server, targetFaction, Component.translatable("msg.factionfriction.alliance.broken", myFaction.getName(), FFConfig.ALLIANCE_BREAK_COOLDOWN_HOURS.get()));
            }
        });
    }

    /**
     * Sends the message to each member that SwitchyIdentity.online resolves to a connected player;
     * offline members get nothing.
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
