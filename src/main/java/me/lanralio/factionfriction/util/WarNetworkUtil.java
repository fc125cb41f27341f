/*
 * Sends war-related packets to clients: the war HUD state, the surrender countdown, a combined
 * reset, and the glow lists of allies and tracked players. The HUD calls build PacketSyncWarHud
 * with the first flag true to show the HUD, and clearHud sends it false. Glow lists are converted
 * from identity ids to the entity UUIDs of online players before they are sent.
 */
package me.lanralio.factionfriction.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.network.FFNetwork;
import me.lanralio.factionfriction.network.PacketSyncAttackGlow;
import me.lanralio.factionfriction.network.PacketSyncWarHud;

import net.minecraft.server.level.ServerPlayer;

public final class WarNetworkUtil {
    private WarNetworkUtil() {
    }

    /**
     * Shorter form for HUD updates that are not raids; it passes raid as false.
     */
    public static void sendHud(ServerPlayer player, boolean prep, boolean paused,
                               boolean capturing, boolean defending, boolean attackerSide,
                               int time, int maxTime,
                               int blocksLeft, int chunkX, int chunkZ) {
        sendHud(player, prep, paused, capturing, defending, attackerSide,
                time, maxTime, blocksLeft, chunkX, chunkZ, false);
    }

    public static void sendHud(ServerPlayer player, boolean prep, boolean paused,
                               boolean capturing, boolean defending, boolean attackerSide,
                               int time, int maxTime,
                               int blocksLeft, int chunkX, int chunkZ, boolean raid) {
        // The constructor's sixth and eighth flags (surrender) are sent as false here; only
        // sendSurrenderHud sets them.
        FFNetwork.sendToPlayer(
                player,
                new PacketSyncWarHud(
                        true,
                        prep,
                        paused,
                        capturing,
                        defending,
                        false,
                        attackerSide,
                        false,
                        time,
                        maxTime,
                        blocksLeft,
                        chunkX,
                        chunkZ,
                        raid
                )
        );
    }

    /**
     * Shows the surrender countdown; surrenderingSide tells the surrendering faction from its enemy.
     */
    public static void sendSurrenderHud(ServerPlayer player, boolean surrenderingSide, int time, int maxTime) {
        // In the surrender HUD only the first, sixth and eighth flags can be true. The two timer
        // fields carry the countdown, while blocks left and the chunk coordinates are zero.
        FFNetwork.sendToPlayer(player, new PacketSyncWarHud(true, false, false, false, false, true, false, surrenderingSide, time, maxTime, 0, 0, 0));
    }

    /**
     * Hides the HUD and also sends empty glow sets with zero duration, so both overlays are
     * cleared together.
     */
    public static void clearHud(ServerPlayer player) {
        FFNetwork.sendToPlayer(
                player,
                new PacketSyncWarHud(false, false, false, false, false, false, false, false, 0, 0, 0, 0, 0)
        );
        FFNetwork.sendToPlayer(player, new PacketSyncAttackGlow(Collections.emptySet(), Collections.emptySet(), 0));
    }

    /**
     * Identity ids that do not resolve to an online player are dropped, so the result can be
     * smaller than the input.
     */
    private static Set<UUID> entityIds(ServerPlayer viewer, Set<UUID> identityIds) {
        Set<UUID> entityIds = new HashSet<>();
        for (UUID identityId : identityIds) {
            ServerPlayer target = SwitchyIdentity.online(viewer.getServer(), identityId);
            if (target != null) {
                entityIds.add(target.getUUID());
            }
        }
        return entityIds;
    }

    /**
     * Both sets are converted separately, and duration is passed on unchanged.
     */
    public static void sendGlow(ServerPlayer player, Set<UUID> allies, Set<UUID> tracked, int duration) {
        FFNetwork.sendToPlayer(player, new PacketSyncAttackGlow(
                entityIds(player, allies),
                entityIds(player, tracked),
                duration
        ));
    }
}
