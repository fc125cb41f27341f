/*
 * Keeps a per-level registry of radio block positions, filled through register and emptied through
 * unregister. announce plays the emergency alert sound at every registered radio standing in a
 * chunk owned by the given faction. During each announce, positions whose block entity is no
 * longer a radio are pruned from the registry.
 */
package me.lanralio.factionfriction.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import me.lanralio.factionfriction.blockentity.RadioBlockEntity;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ChunkPos;

public final class RadioAlertService {
    /**
     * Levels are weak keys, so an entry does not keep a level in memory once nothing else refers
     * to it.
     */
    private static final Map<ServerLevel, Set<BlockPos>> RADIOS = new WeakHashMap<>();

    private RadioAlertService() {
    }

    public static void register(ServerLevel level, BlockPos position) {
        // An immutable copy is stored, so a mutable position changed by the caller later cannot
        // alter the set's contents.
        RADIOS.computeIfAbsent(level, ignored -> new HashSet<>()).add(position.immutable());
    }

    public static void unregister(ServerLevel level, BlockPos position) {
        Set<BlockPos> levelRadios = RADIOS.get(level);
        if (levelRadios != null) {
            levelRadios.remove(position);
        }
    }

    public static int announce(MinecraftServer server, Faction faction) {
        int delivered = 0;
        FactionManager factions = FactionManager.get(server);
        for (ServerLevel level : server.getAllLevels()) {
            Set<BlockPos> levelRadios = RADIOS.get(level);
            if (levelRadios == null) {
                continue;
            }
            // Iterates over a snapshot because stale positions are removed from the live set
            // inside the loop.
            for (BlockPos position : Set.copyOf(levelRadios)) {
                // Positions in unloaded chunks are kept but skipped, since their block entity
                // cannot be checked.
                if (!level.hasChunkAt(position)) {
                    continue;
                }
                if (!(level.getBlockEntity(position) instanceof RadioBlockEntity)) {
                    levelRadios.remove(position);
                    continue;
                }
                Faction owner = factions.getFactionByChunk(level, new ChunkPos(position));
                if (owner != null && owner.getId().equals(faction.getId())) {
                    level.playSound(null, position, ModSounds.RADIO_EAS.get(), SoundSource.BLOCKS, 1.0F, 1.0F);
                    delivered++;
                }
            }
        }
        // Counts only the radios that actually played the sound.
        return delivered;
    }
}
