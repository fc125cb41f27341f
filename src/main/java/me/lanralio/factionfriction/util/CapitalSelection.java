/*
 * Tests whether a set of packed chunk positions forms a single piece under edge adjacency, by
 * breadth-first search from an arbitrary chunk. Diagonal contact does not count, so (0,0) and
 * (1,1) are disconnected.
 */
package me.lanralio.factionfriction.util;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;

public final class CapitalSelection {
    private CapitalSelection() {
    }

    /**
     * An empty set is reported as not connected.
     */
    public static boolean isConnected(Set<Long> chunks) {
        if (chunks.isEmpty()) {
            return false;
        }

        Set<Long> remaining = new HashSet<>(chunks);
        ArrayDeque<Long> queue = new ArrayDeque<>();
        long first = remaining.iterator().next();
        remaining.remove(first);
        queue.add(first);

        while (!queue.isEmpty()) {
            ChunkPos pos = new ChunkPos(queue.remove());
            for (long neighbor : new long[] {
                    ChunkPos.asLong(pos.x + 1, pos.z),
                    ChunkPos.asLong(pos.x - 1, pos.z),
                    ChunkPos.asLong(pos.x, pos.z + 1),
                    ChunkPos.asLong(pos.x, pos.z - 1)
            }) {
                if (remaining.remove(neighbor)) {
                    queue.add(neighbor);
                }
            }
        }
        // Any chunk still unvisited here means a second piece exists.
        return remaining.isEmpty();
    }
}
