/*
 * Static helpers that decide who may fight over which chunk during a faction war operation, and
 * how players are spread across the chunks under attack. Rank checks and online counts feed the
 * readiness test, and tier capacities cap how many chunks an operation may target. The lookups
 * scan each faction's single active operation to find the one aimed at a given defender or chunk.
 * The claim-bypass checks first find an active operation covering a chunk, then test the acting
 * faction or player against the assignment maps that assignForces fills. Block credit is added
 * only while both the operation and that chunk's attack are ACTIVE.
 */
package me.lanralio.factionfriction.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.config.FFConfig;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.faction.FactionRank;
import me.lanralio.factionfriction.faction.FactionTier;
import me.lanralio.factionfriction.faction.OperationAttack;
import me.lanralio.factionfriction.faction.OperationData;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;

public final class WarOperationUtil {
    private WarOperationUtil() {}

    /**
     * Every rank accepted by isAuthority is also military; MILITARY is the one rank counted here
     * but not there.
     */
    public static boolean isMilitary(FactionRank rank) {
        return rank == FactionRank.MILITARY || rank == FactionRank.COMMANDER || rank == FactionRank.CO_LEADER || rank == FactionRank.LEADER || rank == FactionRank.CREATOR;
    }

    public static boolean isAuthority(FactionRank rank) {
        return rank == FactionRank.COMMANDER || rank == FactionRank.CO_LEADER || rank == FactionRank.LEADER || rank == FactionRank.CREATOR;
    }

    /**
     * Tiers other than COUNTRY and COLONY get exactly one target, and the two configured limits
     * are read again on each call.
     */
    public static int capacity(FactionTier tier) {
        if (tier == FactionTier.COUNTRY) {
            return FFConfig.COUNTRY_OPERATION_MAX_TARGETS.get();
        }
        if (tier == FactionTier.COLONY) {
            return FFConfig.COLONY_OPERATION_MAX_TARGETS.get();
        }
        return 1;
    }

    /**
     * The smaller capacity of the two sides wins; for example, a country configured for 3 targets
     * attacking a faction of some other tier gets 1.
     */
    public static int operationTargetLimit(Faction attacker, Faction defender) {
        return Math.min(capacity(attacker.getTier()), capacity(defender.getTier()));
    }

    /**
     * A chunk is on the border when any of its four edge neighbours is not claimed by this
     * faction. Diagonals are ignored, and ownership of (x, z) itself is not checked.
     */
    public static boolean isBorderClaim(Faction faction, int x, int z) {
        return !faction.getClaimedChunks().contains(ChunkPos.asLong(x + 1, z))
            || !faction.getClaimedChunks().contains(ChunkPos.asLong(x - 1, z))
            || !faction.getClaimedChunks().contains(ChunkPos.asLong(x, z + 1))
            || !faction.getClaimedChunks().contains(ChunkPos.asLong(x, z - 1));
    }

    /**
     * The inverse neighbour test is true when at least one edge neighbour belongs to the faction,
     * whether or not (x, z) itself is claimed.
     */
    public static boolean touchesFactionLand(Faction faction, int x, int z) {
        return faction.getClaimedChunks().contains(ChunkPos.asLong(x + 1, z))
            || faction.getClaimedChunks().contains(ChunkPos.asLong(x - 1, z))
            || faction.getClaimedChunks().contains(ChunkPos.asLong(x, z + 1))
            || faction.getClaimedChunks().contains(ChunkPos.asLong(x, z - 1));
    }

    public static boolean isCapitalChunk(Faction faction, int x, int z) {
        if (!faction.hasCapital()) {
            return false;
        }
        return faction.getCapitalChunks().contains(ChunkPos.asLong(x, z));
    }

    /**
     * Returns the first non-completed operation against the defender in the map's iteration order,
     * or null. If several exist, which one is returned depends on that order.
     */
    public static OperationData findIncomingOperation(FactionManager manager, UUID defenderId) {
        for (Faction faction : manager.getFactions().values()) {
            OperationData data = faction.getWarData().activeOperation;
            if (data != null
                && defenderId.equals(data.defenderFactionId)
                && data.state != OperationData.State.COMPLETED) {
                return data;
            }
        }
        return null;
    }

    /**
     * Accepts null so it can take the result of findIncomingOperation directly.
     */
    public static Faction findOperationAttacker(FactionManager manager, OperationData data) {
        if (data == null) {
            return null;
        }
        return manager.getFactionById(data.attackerFactionId);
    }

    /**
     * A faction counts as engaged when it is attacker, defender or approved supporter of any
     * operation not yet COMPLETED, including operations that are not ACTIVE.
     */
    public static boolean isFactionInOperation(FactionManager manager, UUID factionId) {
        for (Faction faction : manager.getFactions().values()) {
            OperationData data = faction.getWarData().activeOperation;
            if (data == null || data.state == OperationData.State.COMPLETED) {
                continue;
            }
            if (factionId.equals(data.attackerFactionId)
                || factionId.equals(data.defenderFactionId)
                || data.approvedSupportFactions.contains(factionId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The chunk counts as targeted when any non-completed operation has an unresolved attack on
     * it, whatever the defender.
     */
    public static boolean isChunkTargeted(FactionManager manager, long chunk) {
        for (Faction faction : manager.getFactions().values()) {
            OperationData data = faction.getWarData().activeOperation;
            if (data == null || data.state == OperationData.State.COMPLETED) {
                continue;
            }
            OperationAttack attack = data.getAttack(chunk);
            if (attack != null && !attack.isResolved()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts military members whether or not they are online.
     */
    public static int militaryTotal(Faction faction) {
        int total = 0;
        for (FactionRank rank : faction.getMembers().values()) {
            if (isMilitary(rank)) {
                total++;
            }
        }
        return total;
    }

    public static int militaryOnline(Faction faction, MinecraftServer server) {
        int online = 0;
        for (Map.Entry<UUID, FactionRank> entry : faction.getMembers().entrySet()) {
            if (isMilitary(entry.getValue()) && SwitchyIdentity.online(server, entry.getKey()) != null) {
                online++;
            }
        }
        return online;
    }

    /**
     * A faction with no military members never qualifies. Integer cross-multiplication avoids
     * division: with a 60 percent setting, 3 online of 5 gives 300 >= 300 (true), while 2 online
     * gives 200 < 300 (false).
     */
    public static boolean meetsOnlineRequirement(Faction faction, MinecraftServer server) {
        int total = militaryTotal(faction);
        if (total == 0) {
            return false;
        }
        return militaryOnline(faction, server) * 100 >= total * FFConfig.ATTACK_REQUIRED_ONLINE_PERCENT.get();
    }

    /**
     * Clears and rebuilds all three assignment maps, so a second call replaces earlier
     * assignments. Attackers are split by each attack's allocation percent, while defenders and
     * supporters are dealt out round-robin. All supporter factions write into one shared map keyed
     * by player.
     */
    public static void assignForces(OperationData data, Faction attacker, Faction defender, FactionManager manager, MinecraftServer server) {
        data.attackerAssignments.clear();
        data.defenderAssignments.clear();
        data.supporterAssignments.clear();

        List<UUID> attackerMilitary = orderedMilitary(attacker, server);
        assignByPercent(data.attackerAssignments, attackerMilitary, data.attacks);

        List<UUID> defenderMilitary = orderedMilitary(defender, server);
        assignEvenly(data.defenderAssignments, defenderMilitary, data.attacks);

        for (UUID supporterId : data.approvedSupportFactions) {
            Faction supporter = manager.getFactionById(supporterId);
            // Supporter ids the manager no longer resolves are skipped rather than failing the
            // whole assignment.
            if (supporter == null) {
                continue;
            }
            assignEvenly(data.supporterAssignments, orderedMilitary(supporter, server), data.attacks);
        }
    }

    /**
     * Guards assignByPercent: every attack needs at least one military member. Each share must lie
     * in 1..100 and the shares must sum to exactly 100. For example, 40 + 60 passes, while 50 + 40
     * fails.
     */
    public static boolean allocationsValid(List<OperationAttack> attacks, int attackerMilitary) {
        if (attacks.isEmpty() || attackerMilitary < attacks.size()) {
            return false;
        }
        int total = 0;
        for (OperationAttack attack : attacks) {
            if (attack.allocationPercent <= 0 || attack.allocationPercent > 100) {
                return false;
            }
            total += attack.allocationPercent;
        }
        return total == 100;
    }

    /**
     * Attackers and supporters are each checked only against their own assignment map. A player
     * with no entry falls back to Long.MIN_VALUE, which does not match a normal chunk. Defenders
     * and uninvolved factions always get false.
     */
    public static boolean canPlayerAttack(OperationData operation, UUID actingFactionId, UUID playerId, long chunk) {
        if (operation == null || operation.state != OperationData.State.ACTIVE) {
            return false;
        }
        OperationAttack attack = operation.getAttack(chunk);
        if (attack == null || attack.state != OperationAttack.State.ACTIVE) {
            return false;
        }
        if (actingFactionId.equals(operation.attackerFactionId)) {
            return chunk == operation.attackerAssignments.getOrDefault(playerId, Long.MIN_VALUE);
        }
        if (operation.approvedSupportFactions.contains(actingFactionId)) {
            return chunk == operation.supporterAssignments.getOrDefault(playerId, Long.MIN_VALUE);
        }
        return false;
    }

    /**
     * Faction-level variant of canPlayerAttack that ignores per-player assignments.
     */
    public static boolean canFactionAttack(OperationData operation, UUID actingFactionId, long chunk) {
        if (operation == null || operation.state != OperationData.State.ACTIVE) {
            return false;
        }
        OperationAttack attack = operation.getAttack(chunk);
        if (attack == null || attack.state != OperationAttack.State.ACTIVE) {
            return false;
        }
        return actingFactionId.equals(operation.attackerFactionId)
            || operation.approvedSupportFactions.contains(actingFactionId);
    }

    public static boolean addBlockCredit(FactionManager manager, OperationData operation, long chunk, int blocks) {
        // Raids and non-positive block counts earn no credit.
        if (operation == null || operation.raid || operation.state != OperationData.State.ACTIVE || blocks <= 0) {
            return false;
        }
        Faction defender = manager.getFactionById(operation.defenderFactionId);
        if (defender == null || !defender.getClaimedChunks().contains(chunk)) {
            return false;
        }
        // With capital protection on, capital chunks never earn credit, even if an attack targets
        // them.
        if (FFConfig.PROTECT_CAPITALS_FROM_ATTACKS.get() && defender.getCapitalChunks().contains(chunk)) {
            return false;
        }
        OperationAttack attack = operation.getAttack(chunk);
        if (attack == null || attack.state != OperationAttack.State.ACTIVE) {
            return false;
        }
        int required = FFConfig.ATTACK_BLOCKS_REQUIRED.get();
        // Credit is capped at the configured requirement. For example, with 50 required and 48
        // already credited, breaking 5 stores 50. The method still returns true and marks the
        // manager dirty once the cap is reached.
        attack.blocksBroken = Math.min(required, attack.blocksBroken + blocks);
        manager.setDirty();
        return true;
    }

    /**
     * The capital-protection check runs before any scan, so a protected capital chunk never maps
     * to an operation. Unlike findIncomingOperation, this requires both the operation and its
     * attack on this chunk to be ACTIVE.
     */
    public static OperationData findActiveOperationForChunk(FactionManager manager, UUID defenderId, long chunk) {
        Faction defender = manager.getFactionById(defenderId);
        if (FFConfig.PROTECT_CAPITALS_FROM_ATTACKS.get()
            && defender != null
            && defender.getCapitalChunks().contains(chunk)) {
            return null;
        }

        for (Faction faction : manager.getFactions().values()) {
            OperationData data = faction.getWarData().activeOperation;
            if (data == null || !defenderId.equals(data.defenderFactionId)) {
                continue;
            }
            OperationAttack attack = data.getAttack(chunk);
            if (data.state == OperationData.State.ACTIVE
                && attack != null
                && attack.state == OperationAttack.State.ACTIVE) {
                return data;
            }
        }
        return null;
    }

    public static boolean canPlayerBypassClaim(FactionManager manager, Faction acting, UUID playerId, Faction defender, long chunk) {
        // A faction can never bypass its own claims. Otherwise the player needs an active
        // operation covering the chunk and an assignment to that exact chunk.
        if (acting == null || defender == null || acting.getId().equals(defender.getId())) {
            return false;
        }
        OperationData operation = findActiveOperationForChunk(manager, defender.getId(), chunk);
        return operation != null && canPlayerAttack(operation, acting.getId(), playerId, chunk);
    }

    public static boolean canFactionBypassClaim(FactionManager manager, Faction acting, Faction defender, long chunk) {
        // Same test as canPlayerBypassClaim, without the per-player assignment check.
        if (acting == null || defender == null || acting.getId().equals(defender.getId())) {
            return false;
        }
        OperationData operation = findActiveOperationForChunk(manager, defender.getId(), chunk);
        return operation != null && canFactionAttack(operation, acting.getId(), chunk);
    }

    // Military members, online players first, then by UUID for a stable order.
    private static List<UUID> orderedMilitary(Faction faction, MinecraftServer server) {
        List<UUID> players = new ArrayList<>();
        for (Map.Entry<UUID, FactionRank> entry : faction.getMembers().entrySet()) {
            if (isMilitary(entry.getValue())) {
                players.add(entry.getKey());
            }
        }
        // Boolean ordering puts false before true, so players with a non-null online lookup sort
        // first. Ties are broken by the UUID's string form.
        players.sort(Comparator.<UUID, Boolean>comparing(id -> SwitchyIdentity.online(server, id) == null)
            .thenComparing(UUID::toString));
        return players;
    }

    /**
     * Player i goes to attack i mod n; for example, 5 players over attacks A and B get A, B, A, B,
     * A. With no attacks, nothing is assigned.
     */
    private static void assignEvenly(Map<UUID, Long> target, List<UUID> players, List<OperationAttack> attacks) {
        if (attacks.isEmpty()) {
            return;
        }
        for (int i = 0; i < players.size(); i++) {
            target.put(players.get(i), attacks.get(i % attacks.size()).chunkLong());
        }
    }

    // Splits players across attacks by allocation percent (largest remainder), at least one seat per attack.
    private static void assignByPercent(Map<UUID, Long> target, List<UUID> players, List<OperationAttack> attacks) {
        int totalPercent = attacks.stream().mapToInt(attack -> attack.allocationPercent).sum();
        int playerTotal = players.size();
        // Seats are capped at the player count and raised to at least one per attack. When the
        // shares sum to 100, this equals the number of players whenever there are at least as many
        // players as attacks.
        int maxUsable = Math.max(attacks.size(), (int) Math.round(playerTotal * totalPercent / 100.0D));
        maxUsable = Math.min(playerTotal, maxUsable);

        int[] seats = new int[attacks.size()];
        double[] remainders = new double[attacks.size()];
        int allocated = 0;
        for (int i = 0; i < attacks.size(); i++) {
            double exact = playerTotal * attacks.get(i).allocationPercent / 100.0D;
            // Each attack first gets the floor of its exact share, but never less than one seat,
            // and the fractional part is kept for the rounding passes below.
            seats[i] = Math.max(1, (int) Math.floor(exact));
            remainders[i] = exact - Math.floor(exact);
            allocated += seats[i];
        }

        // Removes surplus seats from the attack with the smallest remainder that still holds more
        // than one seat. If every attack is down to one seat, the loop stops even though seats
        // still exceed maxUsable.
        while (allocated > maxUsable) {
            int best = -1;
            for (int i = 0; i < seats.length; i++) {
                if (seats[i] > 1 && (best < 0 || remainders[i] < remainders[best])) {
                    best = i;
                }
            }
            if (best < 0) {
                break;
            }
            seats[best]--;
            allocated--;
        }
        // Gives missing seats to the largest remainder, with ties going to the earliest attack.
        // Setting that remainder to -1 keeps the attack from being picked again while any attack
        // with an unused remainder is left. For example, 5 players at 30/70 start with seats 1 and
        // 3 (remainders .5 and .5), and the extra seat goes to the first attack, giving 2 and 3.
        while (allocated < maxUsable) {
            int best = 0;
            for (int i = 1; i < seats.length; i++) {
                if (remainders[i] > remainders[best]) {
                    best = i;
                }
            }
            seats[best]++;
            remainders[best] = -1.0D;
            allocated++;
        }

        // Players are handed out in list order, so online members fill the earlier attacks first.
        // The player bound stops the loop when seats outnumber players, which can leave later
        // attacks with nobody assigned.
        int player = 0;
        for (int i = 0; i < attacks.size(); i++) {
            for (int seat = 0; seat < seats[i] && player < playerTotal; seat++) {
                target.put(players.get(player++), attacks.get(i).chunkLong());
            }
        }
    }
}
