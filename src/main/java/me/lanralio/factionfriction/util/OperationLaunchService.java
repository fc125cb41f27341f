/*
 * Handles a player's request to launch a war operation against the faction's current enemy, or a
 * raid when the attacking faction is of TEAM tier. process checks permission, war state, target
 * count, each target chunk and the troop allocations, then builds an OperationData. It either
 * stores that as the war's draft or, after further checks on running operations, cooldown and
 * online members, makes it the active operation and flags both factions' war data. Launching also
 * sounds the defender's radios, writes conflict history, notifies both sides and resyncs every
 * online member of both factions.
 */
package me.lanralio.factionfriction.util;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.config.FFConfig;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.event.ChatEventHandler;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.faction.FactionTier;
import me.lanralio.factionfriction.faction.OperationAttack;
import me.lanralio.factionfriction.faction.OperationData;
import me.lanralio.factionfriction.faction.WarData;
import me.lanralio.factionfriction.network.NotificationUtil;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

public final class OperationLaunchService {
    private OperationLaunchService() {
    }

    /**
     * targets holds packed chunk positions and allocations holds the matching per-target amounts,
     * index for index. Every rejection returns before anything is stored. Most tell the player
     * why, but a missing defender or an empty or mismatched list returns silently.
     */
    public static void process(ServerPlayer player, String requestedName, List<Long> targets,
                               List<Integer> allocations, boolean saveDraft) {
        if (player == null) {
            return;
        }

        FactionManager manager = FactionManager.get(player.getServer());
        Faction attacker = manager.getFactionByPlayer(SwitchyIdentity.id(player));
        // The member entry is looked up by SwitchyIdentity.id, the same key that finds the
        // player's faction.
        if (attacker == null || !WarOperationUtil.isAuthority(
                attacker.getMembers().get(SwitchyIdentity.id(player)))) {
            NotificationUtil.send(player,
                    Component.translatable("msg.factionfriction.launch_attack.no_permission"));
            return;
        }

        WarData war = attacker.getWarData();
        // The raid flag decides which war flag is checked, the target limit of one, the fixed
        // allocation, the cooldown field and the prep time used below.
        boolean raid = attacker.getTier() == FactionTier.TEAM;
        if (raid ? !war.isRaidActive : !war.isWarActive) {
            NotificationUtil.send(player,
                    Component.translatable("msg.factionfriction.launch_attack.not_at_war"));
            return;
        }
        Faction defender = manager.getFactionById(war.enemyFactionId);
        if (defender == null || targets.isEmpty() || targets.size() != allocations.size()) {
            return;
        }
        int targetLimit = raid ? 1 : WarOperationUtil.operationTargetLimit(attacker, defender);
        if (targets.size() > targetLimit) {
            NotificationUtil.send(player,
                    Component.translatable("msg.factionfriction.operation.too_many_targets", targetLimit));
            return;
        }

        // For example, "  Op #1! " trims to "Op #1!" and strips to "Op 1". A name left blank
        // becomes Raid or Operation, and anything over 32 characters is cut to its first 32.
        String sanitizedName = requestedName.trim().replaceAll("[^A-Za-z0-9 _-]", "");
        if (sanitizedName.isBlank()) {
            sanitizedName = raid ? "Raid" : "Operation";
        }
        if (sanitizedName.length() > 32) {
            sanitizedName = sanitizedName.substring(0, 32);
        }

        OperationData operation = new OperationData();
        operation.name = sanitizedName;
        operation.attackerFactionId = attacker.getId();
        operation.defenderFactionId = defender.getId();
        operation.raid = raid;
        // Targets are checked in order, and the first failing one aborts the whole request.
        for (int index = 0; index < targets.size(); index++) {
            long chunkLong = targets.get(index);
            // When capital protection is configured on, any chunk in the defender's capital set is
            // refused before the other checks run.
            if (FFConfig.PROTECT_CAPITALS_FROM_ATTACKS.get()
                    && defender.getCapitalChunks().contains(chunkLong)) {
                NotificationUtil.send(player, Component.literal(
                        "Capital chunks cannot be attacked or raided on this server."));
                return;
            }
            ChunkPos chunk = new ChunkPos(chunkLong);
            // A target must be claimed by the defender and must count as a border claim under
            // WarOperationUtil.isBorderClaim.
            if (!defender.getClaimedChunks().contains(chunkLong)
                    || !WarOperationUtil.isBorderClaim(defender, chunk.x, chunk.z)) {
                NotificationUtil.send(player, Component.translatable(
                        "msg.factionfriction.operation.invalid_border", chunk.x, chunk.z));
                return;
            }
            if (WarOperationUtil.isChunkTargeted(manager, chunkLong)) {
                NotificationUtil.send(player, Component.translatable(
                        "msg.factionfriction.operation.already_targeted", chunk.x, chunk.z));
                return;
            }
            // When capitals are not protected, a capital chunk may only be the sole target, and
            // only where WarOperationUtil.touchesFactionLand holds for the attacker.
            if (WarOperationUtil.isCapitalChunk(defender, chunk.x, chunk.z)
                    && (targets.size() != 1
                    || !WarOperationUtil.touchesFactionLand(attacker, chunk.x, chunk.z))) {
                NotificationUtil.send(player, Component.translatable(
                        "msg.factionfriction.operation.capital_requires_frontline"));
                return;
            }
            // Raids ignore the client's allocation and use 100. The raid duration is configured in
            // minutes and passed on in seconds.
            operation.attacks.add(new OperationAttack(chunk.x, chunk.z,
                    raid ? 100 : allocations.get(index),
                    FFConfig.ATTACK_CAPTURE_TIME_SECONDS.get(),
                    FFConfig.ATTACK_DEFENSE_TIME_SECONDS.get(),
                    FFConfig.RAID_DURATION_MINUTES.get() * 60));
        }
        // Allocations are checked against the attacker's military total only after every target
        // has passed.
        if (!WarOperationUtil.allocationsValid(operation.attacks, WarOperationUtil.militaryTotal(attacker))) {
            NotificationUtil.send(player,
                    Component.translatable("msg.factionfriction.operation.invalid_allocations"));
            return;
        }
        // Support factions gathered on an earlier draft carry over, so saving again or launching
        // keeps them.
        if (war.draftOperation != null) {
            operation.pendingSupportFactions.addAll(war.draftOperation.pendingSupportFactions);
            operation.approvedSupportFactions.addAll(war.draftOperation.approvedSupportFactions);
        }

        // Saving a draft replaces any earlier draft and skips the in-progress, cooldown and online
        // checks, which run only on launch.
        if (saveDraft) {
            operation.state = OperationData.State.DRAFT;
            war.draftOperation = operation;
            manager.setDirty();
            NotificationUtil.send(player, Component.translatable(
                    "msg.factionfriction.operation.draft_saved", operation.name));
            return;
        }

        long now = System.currentTimeMillis();
        if (WarOperationUtil.isFactionInOperation(manager, attacker.getId())
                || WarOperationUtil.isFactionInOperation(manager, defender.getId())) {
            NotificationUtil.send(player, Component.translatable(
                    "msg.factionfriction.operation.operation_in_progress"));
            return;
        }
        long cooldownUntil = raid ? war.raidCooldownEnd : war.operationCooldownEnd;
        if (cooldownUntil > now) {
            // Remaining time is shown in whole minutes, rounded down but never below one. With 30
            // seconds left it shows 1; with 150 seconds it shows 2.
            long minutes = Math.max(1L, TimeUnit.MILLISECONDS.toMinutes(cooldownUntil - now));
            NotificationUtil.send(player, Component.translatable(
                    "msg.factionfriction.operation.cooldown", minutes));
            return;
        }
        MinecraftServer server = player.getServer();
        if (!WarOperationUtil.meetsOnlineRequirement(attacker, server)
                || !WarOperationUtil.meetsOnlineRequirement(defender, server)) {
            NotificationUtil.send(player, Component.translatable(
                    "msg.factionfriction.operation.online_requirement",
                    FFConfig.ATTACK_REQUIRED_ONLINE_PERCENT.get()));
            return;
        }

        // From here the launch is committed: the operation enters its preparation phase, becomes
        // the active one, and the draft is cleared.
        operation.state = OperationData.State.PREPARING;
        operation.prepTimeRemaining = raid
                ? FFConfig.TEAM_RAID_PREP_TIME_SECONDS.get()
                : FFConfig.ATTACK_PREP_TIME_SECONDS.get();
        WarOperationUtil.assignForces(operation, attacker, defender, manager, server);
        war.activeOperation = operation;
        war.draftOperation = null;
        war.isAttackActive = true;
        war.isPrepPhase = true;
        war.isAttackerSide = true;
        // attacks is not empty, because targets was not empty and every target added an attack.
        // The war records the first target as its attack chunk.
        OperationAttack first = operation.attacks.get(0);
        war.attackChunkX = first.chunkX;
        war.attackChunkZ = first.chunkZ;
        // The defender's war data gets the same attack and prep flags but is marked as the
        // defending side.
        defender.getWarData().isAttackActive = true;
        defender.getWarData().isPrepPhase = true;
        defender.getWarData().isAttackerSide = false;
        // Sounds the alert at registered radios standing in chunks owned by the defender.
        RadioAlertService.announce(server, defender);
        manager.setDirty();

        String history = raid
                ? "Raid launched against " + defender.getName() + " at "
                + first.chunkX + ", " + first.chunkZ
                : "Operation " + operation.name + " launched against " + defender.getName()
                + " with " + operation.attacks.size() + " targets";
        attacker.addConflictHistory(history);
        defender.addConflictHistory((raid ? "Incoming raid from " : "Incoming operation from ")
                + attacker.getName() + ": " + operation.name);
        // Every online defender gets the emergency notice, while on the attacking side only
        // members that WarOperationUtil.isMilitary accepts hear of the launch.
        notifyAll(server, defender, Component.translatable(
                "msg.factionfriction.operation.emergency", operation.name, operation.attacks.size()));
        notifyMilitary(server, attacker, Component.translatable(
                "msg.factionfriction.operation.launched", operation.name, operation.attacks.size(),
                operation.prepTimeRemaining));
        // Both factions are resynced so their online members' clients show the new war state.
        syncFaction(server, attacker);
        syncFaction(server, defender);
    }

    private static void notifyAll(MinecraftServer server, Faction faction,
                                  Component message) {
        for (UUID memberId : faction.getMembers().keySet()) {
            ServerPlayer member = SwitchyIdentity.online(server, memberId);
            if (member != null) {
                NotificationUtil.send(member, message);
            }
        }
    }

    private static void notifyMilitary(MinecraftServer server, Faction faction,
                                       Component message) {
        for (UUID memberId : faction.getMembers().keySet()) {
            // Members whose role is not military are skipped before the online lookup.
            if (!WarOperationUtil.isMilitary(faction.getMembers().get(memberId))) {
                continue;
            }
            ServerPlayer member = SwitchyIdentity.online(server, memberId);
            if (member != null) {
                NotificationUtil.send(member, message);
            }
        }
    }

    /**
     * Members that SwitchyIdentity.online does not resolve to a player are skipped.
     */
    private static void syncFaction(MinecraftServer server, Faction faction) {
        for (UUID memberId : faction.getMembers().keySet()) {
            ServerPlayer member = SwitchyIdentity.online(server, memberId);
            if (member != null) {
                ChatEventHandler.syncFactionToClient(member);
            }
        }
    }
}
