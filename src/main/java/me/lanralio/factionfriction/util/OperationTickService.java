/*
 * Advances faction war operations and surrender countdowns, one step per call. An operation moves
 * from PREPARING (or ABORTING) to ACTIVE and then COMPLETED. Each call lowers counters held on
 * OperationData, OperationAttack and each faction's war data, sends HUD packets to assigned
 * players and, when the operation is done, closes it through endOperation. The public entry points
 * are tick and the abort and surrender commands, and all of them change shared war state and mark
 * the FactionManager dirty. Each chunk that changes owner is updated in three places together: the
 * faction claims, the manager's chunk owner map and the landGained/landLost counters.
 */
package me.lanralio.factionfriction.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.config.FFConfig;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.event.ChatEventHandler;
import me.lanralio.factionfriction.event.WarTickHandler;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.faction.FactionRank;
import me.lanralio.factionfriction.faction.OperationAttack;
import me.lanralio.factionfriction.faction.OperationData;
import me.lanralio.factionfriction.network.NotificationUtil;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.ChunkPos;

/**
 * Holds only static helpers; the private constructor stops anyone from creating an instance.
 */
public final class OperationTickService {
    private OperationTickService() {
    }

    /**
     * Surrender takes priority over any operation. Only the attacker's call drives an operation,
     * so calling this once for every faction advances each operation exactly once.
     */
    public static void tick(MinecraftServer server, FactionManager manager, Faction faction) {
        if (faction.getWarData().isSurrendering) {
            tickWarSurrender(server, manager, faction);
            return;
        }
        OperationData operation = faction.getWarData().activeOperation;
        // A faction whose activeOperation names another faction as attacker returns here, so the
        // defender side never decrements the shared timers.
        if (operation == null || !faction.getId().equals(operation.attackerFactionId)) {
            return;
        }

        Faction defender = manager.getFactionById(operation.defenderFactionId);
        // If the defender faction no longer exists, the operation is closed with a null defender,
        // and endOperation then reports the opponent as "Unknown" and skips every defender update.
        if (defender == null) {
            endOperation(server, manager, faction, null, operation);
            return;
        }
        // With capital protection on, an operation that targets any of the defender's capital
        // chunks is ended at once, whatever state it is in.
        if (FFConfig.PROTECT_CAPITALS_FROM_ATTACKS.get()
                && operation.attacks.stream().anyMatch(attack -> defender.getCapitalChunks()
                .contains(ChunkPos.asLong(attack.chunkX, attack.chunkZ)))) {
            endOperation(server, manager, faction, defender, operation);
            return;
        }

        // While aborting, each call removes one from abortTimeRemaining and shows it against the
        // full abort setting. For example, with a setting of 10 the HUD reads 9 of 10 after the
        // first call, and the operation ends once the count reaches 0.
        if (operation.state == OperationData.State.ABORTING) {
            operation.abortTimeRemaining--;
            sendPreparationHud(server, operation, faction, defender, operation.abortTimeRemaining, FFConfig.OPERATION_ABORT_SECONDS.get());
            if (operation.abortTimeRemaining <= 0) {
                endOperation(server, manager, faction, defender, operation);
            }
            manager.setDirty();
            return;
        }

        // The HUD maximum depends on the operation kind: the raid preparation setting for raids
        // and the attack preparation setting otherwise.
        if (operation.state == OperationData.State.PREPARING) {
            operation.prepTimeRemaining--;
            sendPreparationHud(server, operation, faction, defender, operation.prepTimeRemaining,
                    operation.raid ? FFConfig.TEAM_RAID_PREP_TIME_SECONDS.get() : FFConfig.ATTACK_PREP_TIME_SECONDS.get());
            if (operation.prepTimeRemaining <= 0) {
                // The online-player requirement is checked only when preparation runs out. If
                // either side fails, both sides are told and the operation ends before any forces
                // are assigned.
                if (!WarOperationUtil.meetsOnlineRequirement(faction, server)
                        || !WarOperationUtil.meetsOnlineRequirement(defender, server)) {
                    notifyFaction(server, faction, Component.translatable("msg.factionfriction.operation.cancelled_online"));
                    notifyFaction(server, defender, Component.translatable("msg.factionfriction.operation.cancelled_online"));
                    endOperation(server, manager, faction, defender, operation);
                    return;
                }
                // Forces are assigned before the state turns ACTIVE, so the glow and HUD code on
                // the next call already has the attacker, supporter and defender assignment maps
                // to read.
                WarOperationUtil.assignForces(operation, faction, defender, manager, server);
                operation.state = OperationData.State.ACTIVE;
                for (OperationAttack attack : operation.attacks) {
                    attack.state = OperationAttack.State.ACTIVE;
                }
                faction.getWarData().isPrepPhase = false;
                defender.getWarData().isPrepPhase = false;
                // Only military-rank attackers get the end-of-preparation message, while every
                // member of the defending faction is told the operation is active.
                notifyMilitary(server, faction, Component.translatable(operation.raid
                        ? "msg.factionfriction.wartick.raid_prep_over_attacker"
                        : "msg.factionfriction.wartick.prep_over_attacker"));
                notifyFaction(server, defender, Component.translatable("msg.factionfriction.operation.active", operation.name));
            }
            manager.setDirty();
            return;
        }

        // COMPLETED and any other state do nothing here.
        if (operation.state != OperationData.State.ACTIVE) {
            return;
        }

        // Glow is reapplied on every active call, so its duration setting only has to outlast the
        // gap between calls.
        applyGlow(server, operation);
        for (OperationAttack attack : operation.attacks) {
            if (attack.state != OperationAttack.State.ACTIVE) {
                continue;
            }
            // Raid targets run on a plain timer; normal attacks depend on who is standing in the
            // target chunk.
            if (operation.raid) {
                tickRaid(server, operation, attack, faction, defender);
            } else {
                tickAttack(server, manager, operation, attack, faction, defender);
            }
            // A capital capture inside tickAttack disbands the defender. Once the defender is gone
            // from the manager, the loop stops and endOperation is skipped, because captureCapital
            // has already cleared the HUDs and reset the attacker's war data.
            if (manager.getFactionById(defender.getId()) == null) {
                return;
            }
        }
        // The operation closes when operation.isResolved() says so; otherwise only the changed
        // counters are saved.
        if (operation.isResolved()) {
            endOperation(server, manager, faction, defender, operation);
        } else {
            manager.setDirty();
        }
    }

    /**
     * Attackers and supporters form one side and defenders the other. Every tracked online player
     * gets a glowing effect with amplifier 0 and the ambient, particle and icon flags all false.
     * The glow packet carries that player's own side and the full tracked set.
     */
    private static void applyGlow(MinecraftServer server, OperationData operation) {
        if (!FFConfig.ENABLE_ATTACK_GLOW.get()) {
            return;
        }
        Set<UUID> attackers = new HashSet<>(operation.attackerAssignments.keySet());
        attackers.addAll(operation.supporterAssignments.keySet());
        Set<UUID> defenders = new HashSet<>(operation.defenderAssignments.keySet());
        Set<UUID> tracked = new HashSet<>(attackers);
        tracked.addAll(defenders);
        int duration = FFConfig.ATTACK_GLOW_DURATION_TICKS.get();
        for (UUID id : tracked) {
            ServerPlayer player = SwitchyIdentity.online(server, id);
            if (player == null) {
                continue;
            }
            player.addEffect(new MobEffectInstance(MobEffects.GLOWING, duration, 0, false, false, false));
            // A player found in both the attacker and defender sets is treated as an attacker,
            // because the attackers check is made first.
            WarNetworkUtil.sendGlow(player, attackers.contains(id) ? attackers : defenders, tracked, duration);
        }
    }

    /**
     * Counts down surrenderTimeRemaining. While it is above zero, both sides see the surrender
     * HUD, with a flag telling which side is surrendering. When it reaches zero the war is closed:
     * HUDs are cleared, history is written, both war datas are reset and both factions are told.
     */
    private static void tickWarSurrender(MinecraftServer server, FactionManager manager, Faction faction) {
        var war = faction.getWarData();
        Faction enemy = war.enemyFactionId == null ? null : manager.getFactionById(war.enemyFactionId);
        war.surrenderTimeRemaining--;
        if (war.surrenderTimeRemaining > 0) {
            sendSurrenderHud(server, faction, true, war.surrenderTimeRemaining);
            if (enemy != null) sendSurrenderHud(server, enemy, false, war.surrenderTimeRemaining);
            manager.setDirty();
            return;
        }
        // If the enemy faction is gone, the surrendering faction is passed as both arguments, so
        // the clear never receives a null faction.
        WarTickHandler.sendHudClear(server, faction, enemy == null ? faction : enemy);

        // The names and the raid flag are copied before the resets below, and every message and
        // history line is built from these copies.
        String factionName = faction.getName();
        String enemyName = enemy == null ? "Unknown" : enemy.getName();
        boolean raid = war.isRaidActive;
        faction.addConflictHistory((raid ? "Raid surrendered to " : "War surrendered to ") + enemyName);
        if (enemy != null) {
            enemy.addConflictHistory((raid ? "Raid won by surrender from " : "War won by surrender from ") + factionName);
        }
        war.reset();
        if (enemy != null) {
            enemy.getWarData().reset();
        }
        notifyFaction(server, faction, Component.translatable(raid
                ? "msg.factionfriction.wartick.raid_surrendered_self" : "msg.factionfriction.wartick.surrendered_self", enemyName));
        if (enemy != null) {
            notifyFaction(server, enemy, Component.translatable(raid
                    ? "msg.factionfriction.wartick.raid_surrendered_enemy"
                    : "msg.factionfriction.wartick.surrendered_enemy_won", factionName));
        }
        manager.setDirty();
    }

    /**
     * The HUD maximum is always the surrender delay setting, so the client can show progress as
     * time out of that delay.
     */
    private static void sendSurrenderHud(MinecraftServer server, Faction faction, boolean surrenderingSide, int time) {
        for (UUID id : faction.getMembers().keySet()) {
            ServerPlayer player = SwitchyIdentity.online(server, id);
            if (player != null) {
                WarNetworkUtil.sendSurrenderHud(player, surrenderingSide, time, FFConfig.SURRENDER_DELAY_SECONDS.get());
            }
        }
    }

    /**
     * Returns false unless the faction's operation is still PREPARING, so an operation can be
     * aborted only before it turns active. The abort timer starts at the full abort setting, and
     * tick takes over the countdown from there.
     */
    public static boolean beginAbort(MinecraftServer server, FactionManager manager, Faction faction) {
        OperationData operation = faction.getWarData().activeOperation;
        if (operation == null || operation.state != OperationData.State.PREPARING) {
            return false;
        }
        operation.state = OperationData.State.ABORTING;
        operation.abortTimeRemaining = FFConfig.OPERATION_ABORT_SECONDS.get();
        manager.setDirty();
        Faction defender = manager.getFactionById(operation.defenderFactionId);
        // Both messages carry the starting count, and the defender is told only if that faction
        // still exists.
        notifyFaction(server, faction, Component.translatable("msg.factionfriction.operation.abort_started", operation.abortTimeRemaining));
        if (defender != null) {
            notifyFaction(server, defender, Component.translatable("msg.factionfriction.operation.abort_started_enemy", operation.abortTimeRemaining));
        }
        return true;
    }

    /**
     * Works only on an ACTIVE operation whose defender still exists. It gives back every chunk
     * captured so far, marks the remaining targets as defended, and then closes the operation.
     */
    public static boolean surrenderAttacker(MinecraftServer server, FactionManager manager, Faction attacker) {
        OperationData operation = attacker.getWarData().activeOperation;
        if (operation == null || operation.state != OperationData.State.ACTIVE) {
            return false;
        }
        Faction defender = manager.getFactionById(operation.defenderFactionId);
        if (defender == null) {
            return false;
        }
        // The loop runs over a copy because transferChunk removes each chunk from
        // operation.capturedChunks while the loop is running.
        for (Long packed : new HashSet<>(operation.capturedChunks)) {
            transferChunk(manager, attacker, defender, operation, packed, true);
        }
        // Marking the open targets DEFENDED makes them count as defended in the totals that
        // endOperation reports.
        for (OperationAttack attack : operation.attacks) {
            if (!attack.isResolved()) {
                attack.state = OperationAttack.State.DEFENDED;
            }
        }
        notifyFaction(server, attacker, Component.translatable("msg.factionfriction.operation.attacker_surrendered"));
        notifyFaction(server, defender, Component.translatable("msg.factionfriction.operation.attacker_surrendered_enemy"));
        endOperation(server, manager, attacker, defender, operation);
        return true;
    }

    /**
     * Finds the operation aimed at this faction, which must be ACTIVE, with its attacker still
     * present.
     */
    public static boolean surrenderDefender(MinecraftServer server, FactionManager manager, Faction defender) {
        OperationData operation = WarOperationUtil.findIncomingOperation(manager, defender.getId());
        if (operation == null || operation.state != OperationData.State.ACTIVE) {
            return false;
        }
        Faction attacker = manager.getFactionById(operation.attackerFactionId);
        if (attacker == null) {
            return false;
        }
        // A raid takes no land, so surrendering to a raid only marks the open targets defended and
        // ends it.
        if (operation.raid) {
            for (OperationAttack attack : operation.attacks) {
                if (!attack.isResolved()) {
                    attack.state = OperationAttack.State.DEFENDED;
                }
            }
            notifyFaction(server, attacker, Component.translatable("msg.factionfriction.operation.defender_surrendered"));
            notifyFaction(server, defender, Component.translatable("msg.factionfriction.operation.defender_surrendered_self"));
            endOperation(server, manager, attacker, defender, operation);
            return true;
        }
        // Each unresolved target is handed over in list order. For example, with open targets [A,
        // B, C] where B is a capital chunk, A is captured on its own, then B triggers
        // captureCapital, which takes every remaining claim including C and returns without the
        // messages or endOperation below.
        for (OperationAttack attack : operation.attacks) {
            if (attack.isResolved()) {
                continue;
            }
            if (WarOperationUtil.isCapitalChunk(defender, attack.chunkX, attack.chunkZ)) {
                captureCapital(server, manager, operation, attacker, defender);
                return true;
            }
            captureChunk(manager, operation, attack, attacker, defender);
        }
        notifyFaction(server, attacker, Component.translatable("msg.factionfriction.operation.defender_surrendered"));
        notifyFaction(server, defender, Component.translatable("msg.factionfriction.operation.defender_surrendered_self"));
        endOperation(server, manager, attacker, defender, operation);
        return true;
    }

    /**
     * raidTimeRemaining drops by one per call against a maximum of the raid minutes times 60; a
     * setting of 5 gives a bar of 300. Once the time runs out, the target is marked DEFENDED.
     */
    private static void tickRaid(MinecraftServer server, OperationData operation, OperationAttack attack, Faction attacker, Faction defender) {
        attack.raidTimeRemaining--;
        sendAttackHud(server, operation, attack, attacker, defender, false, false, false, attack.raidTimeRemaining,
                FFConfig.RAID_DURATION_MINUTES.get() * 60, 0);
        if (attack.raidTimeRemaining <= 0) {
            attack.state = OperationAttack.State.DEFENDED;
        }
    }

    /**
     * Decides one attack target's step from the players who are in its chunk. Attackers who stay
     * away let the defense timer run out. Attackers who are present keep it full, and once enough
     * blocks are broken and no defender is present, the capture timer counts down.
     */
    private static void tickAttack(MinecraftServer server, FactionManager manager, OperationData operation, OperationAttack attack, Faction attacker, Faction defender) {
        long packed = attack.chunkLong();
        boolean attackerPresent = false;
        boolean defenderPresent = false;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Players are matched by comparing packed chunk coordinates, and players with no
            // faction are ignored.
            if (player.chunkPosition().toLong() != packed) {
                continue;
            }
            Faction playerFaction = manager.getFactionByPlayer(SwitchyIdentity.id(player));
            if (playerFaction == null) {
                continue;
            }
            // The defender and attacker flags are set on their own, so one player may count for
            // both. Whether a player counts as an attacker is decided by
            // WarOperationUtil.canPlayerAttack.
            if (playerFaction.getId().equals(defender.getId())) {
                defenderPresent = true;
            }
            if (WarOperationUtil.canPlayerAttack(operation, playerFaction.getId(), SwitchyIdentity.id(player), packed)) {
                attackerPresent = true;
            }
        }
        // The count is clamped at zero, so breaking more blocks than required still counts as a
        // breach. For example, with 20 required and 23 broken, max(0, -3) = 0.
        int blocksLeft = Math.max(0, FFConfig.ATTACK_BLOCKS_REQUIRED.get() - attack.blocksBroken);
        boolean breached = blocksLeft == 0;
        // With no attacker in the chunk, the defense timer counts down. The messages place the
        // event at the chunk's middle block, chunkX * 16 + 8; for example, chunk -3 gives block
        // -40.
        if (!attackerPresent) {
            attack.defenseTimeRemaining--;
            sendAttackHud(server, operation, attack, attacker, defender, false, false, true, attack.defenseTimeRemaining,
                    FFConfig.ATTACK_DEFENSE_TIME_SECONDS.get(), blocksLeft);
            if (attack.defenseTimeRemaining <= 0) {
                attack.state = OperationAttack.State.DEFENDED;
                notifyMilitary(server, attacker, Component.translatable("msg.factionfriction.wartick.attack_failed_with_coords",
                        attack.chunkX * 16 + 8, attack.chunkZ * 16 + 8));
                notifyFaction(server, defender, Component.translatable("msg.factionfriction.wartick.defense_success_with_coords",
                        attack.chunkX * 16 + 8, attack.chunkZ * 16 + 8, attacker.getName()));
                clearTargetHud(server, operation, packed);
            }
            return;
        }
        // Any attacker present refills the defense timer. The defenders therefore win only after
        // attackers have been absent for the full defense count on consecutive calls.
        attack.defenseTimeRemaining = FFConfig.ATTACK_DEFENSE_TIME_SECONDS.get();
        if (!breached) {
            sendAttackHud(server, operation, attack, attacker, defender, false, false, false, attack.defenseTimeRemaining,
                    FFConfig.ATTACK_DEFENSE_TIME_SECONDS.get(), blocksLeft);
            return;
        }
        // With the chunk breached but a defender inside, the HUD shows a paused state. The capture
        // timer is neither lowered nor refilled, so progress already made is kept.
        if (defenderPresent) {
            sendAttackHud(server, operation, attack, attacker, defender, true, false, false, 0, 0, 0);
            return;
        }

        attack.captureTimeRemaining--;
        sendAttackHud(server, operation, attack, attacker, defender, false, true, false, attack.captureTimeRemaining,
                FFConfig.ATTACK_CAPTURE_TIME_SECONDS.get(), 0);
        if (attack.captureTimeRemaining > 0) {
            return;
        }
        // A capital chunk ends the whole conflict through captureCapital, which sends its own
        // messages, so the chunk messages below are skipped.
        if (WarOperationUtil.isCapitalChunk(defender, attack.chunkX, attack.chunkZ)) {
            captureCapital(server, manager, operation, attacker, defender);
            return;
        }
        captureChunk(manager, operation, attack, attacker, defender);
        notifyMilitary(server, attacker, Component.translatable("msg.factionfriction.wartick.chunk_captured",
                attack.chunkX * 16 + 8, attack.chunkZ * 16 + 8, defender.getName()));
        notifyFaction(server, defender, Component.translatable("msg.factionfriction.wartick.chunk_lost",
                attack.chunkX * 16 + 8, attack.chunkZ * 16 + 8, attacker.getName()));
        clearTargetHud(server, operation, packed);
        syncFaction(server, attacker);
        syncFaction(server, defender);
    }

    /**
     * Moves one target chunk from defender to attacker. Any plot owner is saved first in
     * operation.originalPlots so that surrenderAttacker can restore it later.
     */
    private static void captureChunk(FactionManager manager, OperationData operation, OperationAttack attack, Faction attacker, Faction defender) {
        long packed = attack.chunkLong();
        UUID plotOwner = defender.getChunkPlots().get(packed);
        if (plotOwner != null) {
            operation.originalPlots.put(packed, plotOwner);
        }
        defender.unclaimChunk(new ChunkPos(packed));
        attacker.claimChunk(new ChunkPos(packed));
        manager.getChunkOwnerMap().put(packed, attacker.getId());
        attacker.getWarData().landGained++;
        defender.getWarData().landLost++;
        // Recording the chunk in capturedChunks is what later lets it be counted in endOperation
        // and handed back by surrenderAttacker.
        operation.capturedChunks.add(packed);
        attack.state = OperationAttack.State.CAPTURED;
        manager.setDirty();
    }

    /**
     * Hands every defender claim to the attacker and then disbands the defender. The online
     * members are gathered before the disband so their clients can still be resynced after the
     * faction is gone.
     */
    private static void captureCapital(MinecraftServer server, FactionManager manager,
                                       OperationData operation, Faction attacker, Faction defender) {
        attacker.addConflictHistory("Captured " + defender.getName() + "'s capital and won all remaining land");
        notifyFaction(server, attacker, Component.translatable("msg.factionfriction.wartick.capital_captured", defender.getName()));
        notifyFaction(server, defender, Component.translatable("msg.factionfriction.wartick.capital_lost", attacker.getName()));
        ArrayList<ServerPlayer> defeatedMembers = new ArrayList<>();
        for (UUID id : defender.getMembers().keySet()) {
            ServerPlayer player = SwitchyIdentity.online(server, id);
            if (player != null) {
                defeatedMembers.add(player);
            }
        }
        // The loop runs over a snapshot, because each pass unclaims a chunk from the defender
        // whose claims are being read. Every chunk moved adds one to the attacker's landGained and
        // the defender's landLost.
        for (Long packed : new HashSet<>(defender.getClaimedChunks())) {
            defender.unclaimChunk(new ChunkPos(packed));
            attacker.claimChunk(new ChunkPos(packed));
            manager.getChunkOwnerMap().put(packed, attacker.getId());
            attacker.getWarData().landGained++;
            defender.getWarData().landLost++;
        }
        clearOperationHud(server, operation);
        // The cooldown is given in hours and converted to milliseconds; for example, 2 hours
        // becomes 2 * 3,600,000 = 7,200,000 ms after now.
        attacker.getWarData().operationCooldownEnd = System.currentTimeMillis()
                + FFConfig.OPERATION_COOLDOWN_HOURS.get() * 60L * 60L * 1000L;
        attacker.getWarData().reset();
        manager.disbandFaction(defender.getId(), server);
        syncFaction(server, attacker);
        for (ServerPlayer player : defeatedMembers) {
            ChatEventHandler.syncFactionToClient(player);
            ChatEventHandler.updatePlayerTeam(player);
        }
        manager.setDirty();
    }

    /**
     * Undoes a capture: it moves the claim back and lowers both war counters, with zero as their
     * floor, so that a chunk gained through some other path cannot push them negative.
     */
    private static void transferChunk(FactionManager manager, Faction from, Faction to,
                                      OperationData operation, long packed, boolean restorePlot) {
        from.unclaimChunk(new ChunkPos(packed));
        to.claimChunk(new ChunkPos(packed));
        manager.getChunkOwnerMap().put(packed, to.getId());
        from.getWarData().landGained = Math.max(0, from.getWarData().landGained - 1);
        to.getWarData().landLost = Math.max(0, to.getWarData().landLost - 1);
        // Plot owners are restored only when the caller asks for it and a plot was recorded at
        // capture time.
        if (restorePlot) {
            UUID plotOwner = operation.originalPlots.get(packed);
            if (plotOwner != null) {
                to.getChunkPlots().put(packed, plotOwner);
            }
        }
        operation.capturedChunks.remove(packed);
    }

    /**
     * Closes an operation from any path and works with a null defender. HUDs are cleared first,
     * while the assignment maps that tell which players to clear can still be read.
     */
    private static void endOperation(MinecraftServer server, FactionManager manager, Faction attacker, Faction defender, OperationData operation) {
        clearOperationHud(server, operation);
        // Captured counts only the chunks still held, so chunks handed back by surrenderAttacker
        // do not count. For example, three attacks with one capture kept and two defended read "1
        // captured, 2 defended".
        int captured = operation.capturedChunks.size();
        int defended = 0;
        for (OperationAttack attack : operation.attacks) {
            if (attack.state == OperationAttack.State.DEFENDED) {
                defended++;
            }
        }
        String opponent = defender == null ? "Unknown" : defender.getName();
        if (operation.raid) {
            attacker.addConflictHistory("Raid ended against " + opponent);
            notifyFaction(server, attacker, Component.translatable("msg.factionfriction.operation.raid_ended", opponent));
            if (defender != null) {
                defender.addConflictHistory("Raid ended against " + attacker.getName());
                notifyFaction(server, defender, Component.translatable("msg.factionfriction.operation.raid_ended", attacker.getName()));
            }
        } else {
            attacker.addConflictHistory("Operation " + operation.name + " ended: " + captured + " captured, " + defended + " defended");
            notifyFaction(server, attacker, Component.translatable("msg.factionfriction.operation.ended", operation.name, captured, defended));
            if (defender != null) {
                defender.addConflictHistory("Operation " + operation.name + " ended: " + captured + " lost, " + defended + " defended");
                notifyFaction(server, defender, Component.translatable("msg.factionfriction.operation.ended_defender", operation.name, captured, defended));
            }
        }
        var attackerWar = attacker.getWarData();
        long now = System.currentTimeMillis();
        // Raids and normal operations have separate cooldowns, and only the attacker gets one.
        if (operation.raid) {
            attackerWar.raidCooldownEnd = now + FFConfig.TEAM_RAID_COOLDOWN_HOURS.get() * 60L * 60L * 1000L;
        } else {
            attackerWar.operationCooldownEnd = now + FFConfig.OPERATION_COOLDOWN_HOURS.get() * 60L * 60L * 1000L;
        }
        attackerWar.activeOperation = null;
        attackerWar.isAttackActive = false;
        attackerWar.isPrepPhase = false;
        if (defender != null) {
            defender.getWarData().isAttackActive = false;
            defender.getWarData().isPrepPhase = false;
        }
        operation.state = OperationData.State.COMPLETED;
        // After a raid, both war datas are fully reset when the defender exists; after a normal
        // operation, only the flags above are cleared.
        if (operation.raid && defender != null) {
            attackerWar.reset();
            defender.getWarData().reset();
        }
        syncFaction(server, attacker);
        if (defender != null) {
            syncFaction(server, defender);
        }
        manager.setDirty();
    }

    /**
     * Sends one preparation HUD for each target. blocksLeft is 0 and the prep flag is set, so the
     * client shows a countdown rather than attack progress.
     */
    private static void sendPreparationHud(MinecraftServer server, OperationData operation, Faction attacker, Faction defender, int time, int maxTime) {
        for (OperationAttack attack : operation.attacks) {
            sendAttackHud(server, operation, attack, attacker, defender, false, false, false, time, maxTime, 0, true);
        }
    }

    /**
     * The overload for non-preparation HUDs, passing prep as false.
     */
    private static void sendAttackHud(MinecraftServer server, OperationData operation, OperationAttack attack,
                                      Faction attacker, Faction defender, boolean paused, boolean capturing,
                                      boolean defending, int time, int maxTime, int blocksLeft) {
        sendAttackHud(server, operation, attack, attacker, defender, paused, capturing, defending, time, maxTime, blocksLeft, false);
    }

    /**
     * Each player is sent the HUD only for the chunk they are assigned to. The boxed Long is
     * unboxed against the long, so the numbers are compared, not the object references. Attackers
     * and supporters get the attacker-side view.
     */
    private static void sendAttackHud(MinecraftServer server, OperationData operation, OperationAttack attack,
                                      Faction attacker, Faction defender, boolean paused, boolean capturing,
                                      boolean defending, int time, int maxTime, int blocksLeft, boolean prep) {
        long packed = attack.chunkLong();
        for (Map.Entry<UUID, Long> entry : operation.attackerAssignments.entrySet()) {
            if (entry.getValue() == packed) {
                sendHud(server, entry.getKey(), prep, paused, capturing, defending, true, time, maxTime, blocksLeft, attack, operation.raid);
            }
        }
        for (Map.Entry<UUID, Long> entry : operation.supporterAssignments.entrySet()) {
            if (entry.getValue() == packed) {
                sendHud(server, entry.getKey(), prep, paused, capturing, defending, true, time, maxTime, blocksLeft, attack, operation.raid);
            }
        }
        for (Map.Entry<UUID, Long> entry : operation.defenderAssignments.entrySet()) {
            if (entry.getValue() == packed) {
                sendHud(server, entry.getKey(), prep, paused, capturing, defending, false, time, maxTime, blocksLeft, attack, operation.raid);
            }
        }
    }

    /**
     * Players who are offline are skipped without error.
     */
    private static void sendHud(MinecraftServer server, UUID playerId, boolean prep, boolean paused,
                                boolean capturing, boolean defending, boolean attackerSide, int time,
                                int maxTime, int blocksLeft, OperationAttack attack, boolean raid) {
        ServerPlayer player = SwitchyIdentity.online(server, playerId);
        if (player != null) {
            WarNetworkUtil.sendHud(player, prep, paused, capturing, defending, attackerSide,
                    time, maxTime, blocksLeft, attack.chunkX, attack.chunkZ, raid);
        }
    }

    /**
     * Clears the HUD only for players assigned to this one chunk. The set removes duplicates, so a
     * player listed in more than one map is cleared once.
     */
    private static void clearTargetHud(MinecraftServer server, OperationData operation, long packed) {
        Set<UUID> players = new HashSet<>();
        collectAssigned(players, operation.attackerAssignments, packed);
        collectAssigned(players, operation.defenderAssignments, packed);
        collectAssigned(players, operation.supporterAssignments, packed);
        for (UUID id : players) {
            ServerPlayer player = SwitchyIdentity.online(server, id);
            if (player != null) {
                WarNetworkUtil.clearHud(player);
            }
        }
    }

    /**
     * Clears the HUD for every player assigned anywhere in the operation.
     */
    private static void clearOperationHud(MinecraftServer server, OperationData operation) {
        Set<UUID> players = new HashSet<>(operation.attackerAssignments.keySet());
        players.addAll(operation.defenderAssignments.keySet());
        players.addAll(operation.supporterAssignments.keySet());
        for (UUID id : players) {
            ServerPlayer player = SwitchyIdentity.online(server, id);
            if (player != null) {
                WarNetworkUtil.clearHud(player);
            }
        }
    }

    /**
     * Adds to output every player whose assigned chunk equals packed, comparing by numeric value.
     */
    private static void collectAssigned(Set<UUID> output, Map<UUID, Long> assignments, long packed) {
        for (Map.Entry<UUID, Long> entry : assignments.entrySet()) {
            if (entry.getValue() == packed) {
                output.add(entry.getKey());
            }
        }
    }

    /**
     * Only online members whose rank WarOperationUtil.isMilitary accepts get the message.
     */
    private static void notifyMilitary(MinecraftServer server, Faction faction, Component message) {
        for (Map.Entry<UUID, FactionRank> entry : faction.getMembers().entrySet()) {
            if (!WarOperationUtil.isMilitary(entry.getValue())) {
                continue;
            }
            ServerPlayer player = SwitchyIdentity.online(server, entry.getKey());
            if (player != null) {
                NotificationUtil.send(player, message);
            }
        }
    }

    private static void notifyFaction(MinecraftServer server, Faction faction, Component message) {
        for (UUID id : faction.getMembers().keySet()) {
            ServerPlayer player = SwitchyIdentity.online(server, id);
            if (player != null) {
                NotificationUtil.send(player, message);
            }
        }
    }

    /**
     * Resends the faction data to each online member, so their clients show the changed claims and
     * war state.
     */
    private static void syncFaction(MinecraftServer server, Faction faction) {
        for (UUID id : faction.getMembers().keySet()) {
            ServerPlayer player = SwitchyIdentity.online(server, id);
            if (player != null) {
                ChatEventHandler.syncFactionToClient(player);
            }
        }
    }
}
