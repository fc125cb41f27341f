/*
 * Holds two sets of player ids, allies and tracked, and answers lookups on them only until a
 * game-tick deadline that update sets.
 */
package me.lanralio.factionfriction.client;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;

public class ClientAttackGlowData {
    private static Set<UUID> allies = Collections.emptySet();
    private static Set<UUID> tracked = Collections.emptySet();
    /**
     * -1 means update has never run, and isExpired treats that as expired.
     */
    private static long expiresAtTick = -1;

    public static void update(Set<UUID> newAllies, Set<UUID> newTracked, int durationTicks) {
        allies = new HashSet<>(newAllies);
        tracked = new HashSet<>(newTracked);
        Minecraft mc = Minecraft.getInstance();
        long now = mc.level != null ? mc.level.getGameTime() : 0;
        // Adds ten ticks of grace past the duration; e.g. game time 1000 with 40 ticks gives 1050,
        // so lookups succeed through tick 1050.
        expiresAtTick = now + durationTicks + 10;
    }

    public static boolean isTracked(UUID playerId) {
        if (isExpired()) return false;
        return tracked.contains(playerId);
    }

    public static boolean isAlly(UUID playerId) {
        if (isExpired()) return false;
        return allies.contains(playerId);
    }

    private static boolean isExpired() {
        if (expiresAtTick < 0) return true;
        Minecraft mc = Minecraft.getInstance();
        // With no level the time counts as 0, so any deadline that has been set is not yet passed.
        long now = mc.level != null ? mc.level.getGameTime() : 0;
        return now > expiresAtTick;
    }
}
