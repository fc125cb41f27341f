/*
 * Server-side start of a raid or war against a faction named by the client. The handler checks the
 * sender's authority, finds the target by name or slug, and refuses self-targets, allies and
 * factions still under an alliance-break cooldown. It then branches on tier. TEAM factions raid
 * directly, subject to a raid cooldown and to neither side already having an enemy. Other factions
 * need an ongoing justification against that same target whose ready time has passed. Finally it
 * sets both factions' WarData flags, logs conflict history, marks data dirty, resyncs online
 * members of both factions and optionally notifies the privileged ranks.
 */
package me.lanralio.factionfriction.network;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.config.FFConfig;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.event.ChatEventHandler;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.faction.FactionRank;
import me.lanralio.factionfriction.faction.FactionTier;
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

public class PacketStartRaid implements CustomPacketPayload {
    public static final Type<PacketStartRaid> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("factionfriction", "start_raid"));

    public static final StreamCodec<FriendlyByteBuf, PacketStartRaid> STREAM_CODEC =
            StreamCodec.of((buf, msg) -> encode(buf, msg), buf -> decode(buf));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The target faction's name as the client sent it; it is trimmed before lookup.
     */
    private final String enemyName;
    public PacketStartRaid(String enemyName) { this.enemyName = enemyName; }

    public static void encode(FriendlyByteBuf buf, PacketStartRaid msg) { buf.writeUtf(msg.enemyName); }
    public static PacketStartRaid decode(FriendlyByteBuf buf) { return new PacketStartRaid(buf.readUtf()); }

    public static void handle(PacketStartRaid msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) return;
            FactionManager manager = FactionManager.get(player.getServer());
            Faction myFaction = manager.getFactionByPlayer(SwitchyIdentity.id(player));
            if (myFaction == null) return;

            FactionRank rank = myFaction.getMembers().get(SwitchyIdentity.id(player));
            if (!WarOperationUtil.isAuthority(rank)) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.start_raid.no_permission"));
                return;
            }

            // Trimming lets " Foo " find "Foo". A name made only of spaces becomes empty and gets
            // the invalid-faction message.
            String targetName = msg.enemyName.trim();
            if (targetName.isEmpty()) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.start_raid.invalid_faction"));
                return;
            }

            WarData myWar = myFaction.getWarData();
            Faction enemyFaction = manager.getFactionByNameOrSlug(targetName);
            if (enemyFaction == null) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.start_raid.faction_not_found", targetName));
                return;
            }

            // Ids are compared rather than names because the name-or-slug lookup can resolve to
            // the sender's own faction.
            if (enemyFaction.getId().equals(myFaction.getId())) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.start_raid.self_target"));
                return;
            }

            // Current allies and factions whose alliance-break cooldown is still running get the
            // same refusal. The cooldown end is an epoch-millisecond time compared with now.
            if (myFaction.getAllies().contains(enemyFaction.getId())
                    || myFaction.getAllianceBreakCooldownEnd(enemyFaction.getId()) > System.currentTimeMillis()) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.justify_war.cannot_war_ally"));
                return;
            }

            // Team-tier factions raid directly; others need a completed war justification
            boolean teamRaid = myFaction.getTier() == FactionTier.TEAM;
            // The remaining time is shown in minutes with a minimum of 1. For example, 30000 ms
            // left gives toMinutes 0, which is raised to 1, and 150000 ms gives 2.
            if (teamRaid && myWar.raidCooldownEnd > System.currentTimeMillis()) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.operation.cooldown",
                        Math.max(1L, TimeUnit.MILLISECONDS.toMinutes(myWar.raidCooldownEnd - System.currentTimeMillis()))));
                return;
            }

            // For non-team factions, three checks run in order: a justification must be in
            // progress, the target must match the justified enemy, and its ready time must have
            // been reached.
            if (!teamRaid && !myWar.isJustifying) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.start_raid.not_justified"));
                return;
            }

            if (!teamRaid && !enemyFaction.getId().equals(myWar.enemyFactionId)) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.start_raid.wrong_target"));
                return;
            }

            if (!teamRaid && System.currentTimeMillis() < myWar.justificationReadyTime) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.start_raid.justification_preparing"));
                return;
            }

            if (teamRaid) {
                // A non-null enemyFactionId on either side means that faction is already engaged.
                // Only this branch links the two factions to each other; in the other branch, the
                // sender's link comes from the justification and is not written here.
                if (myWar.enemyFactionId != null || enemyFaction.getWarData().enemyFactionId != null) {
                    NotificationUtil.send(player, Component.translatable("msg.factionfriction.justify_war.already_at_war"));
                    return;
                }
                myWar.enemyFactionId = enemyFaction.getId();
                enemyFaction.getWarData().enemyFactionId = myFaction.getId();
            }

            // Justification is cleared on both sides in both branches, so a pending justification
            // ends once the conflict starts.
            myWar.isJustifying = false;
            WarData enemyWar = enemyFaction.getWarData();
            enemyWar.isJustifying = false;
            // TEAM tier sets the raid flags and other tiers set the war flags. The history entries
            // are stored as literal English text, not translation keys.
            if (teamRaid) {
                myWar.isRaidActive = true;
                enemyWar.isRaidActive = true;
                myFaction.addConflictHistory("Raid declared against " + enemyFaction.getName());
                enemyFaction.addConflictHistory("Raid declared by " + myFaction.getName());
            } else {
                myWar.isWarActive = true;
                enemyWar.isWarActive = true;
                myFaction.addConflictHistory("War started against " + enemyFaction.getName());
                enemyFaction.addConflictHistory("War started by " + myFaction.getName());
            }

            // The data is marked dirty before the clients are synced, so the saved state and what
            // clients see come from the same change.
            manager.setDirty();
            MinecraftServer server = player.getServer();
            // Both factions are resynced so that each of their online members receives the new war
            // state through ChatEventHandler.syncFactionToClient.
            syncFaction(server, myFaction);
            syncFaction(server, enemyFaction);

            // This config flag controls only the notifications; the state change and the sync
            // above happen regardless.
            if (FFConfig.NOTIFY_RAID_START.get()) {
                notifyFactionPrivileged(server, myFaction, Component.translatable(teamRaid ? "msg.factionfriction.start_raid.notify_self_raid" : "msg.factionfriction.start_raid.notify_self_war", enemyFaction.getName()));
                notifyFactionPrivileged(server, enemyFaction, Component.translatable("msg.factionfriction.start_raid.notify_enemy", myFaction.getName()));
            }
        });
    }

    /**
     * Five ranks are notified, including COMMANDER. Members of other ranks and members who are not
     * online are skipped.
     */
    private static void notifyFactionPrivileged(MinecraftServer server, Faction faction, Component message) {
        for (Map.Entry<UUID, FactionRank> entry : faction.getMembers().entrySet()) {
            FactionRank rank = entry.getValue();
            if (rank != FactionRank.CREATOR && rank != FactionRank.LEADER && rank != FactionRank.CO_LEADER && rank != FactionRank.COMMANDER && rank != FactionRank.MILITARY) continue;
            ServerPlayer member = SwitchyIdentity.online(server, entry.getKey());
            if (member != null) NotificationUtil.send(member, message);
        }
    }

    /**
     * Every member key is looked up through SwitchyIdentity.online, and members who are not online
     * are skipped.
     */
    private static void syncFaction(MinecraftServer server, Faction faction) {
        for (UUID id : faction.getMembers().keySet()) {
            ServerPlayer member = SwitchyIdentity.online(server, id);
            if (member != null) ChatEventHandler.syncFactionToClient(member);
        }
    }
}
