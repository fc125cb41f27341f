/*
 * Lists the packed position of every chunk in the inclusive rectangle spanned by two corner
 * chunks, given in either order, and refuses rectangles that are too large or out of bounds.
 */
package me.lanralio.factionfriction.util;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;

public final class ChunkRectangleSelection {
    private ChunkRectangleSelection() {
    }

    public static Set<Long> chunks(int startX, int startZ, int endX, int endZ) {
        int minX = Math.min(startX, endX);
        int maxX = Math.max(startX, endX);
        int minZ = Math.min(startZ, endZ);
        int maxZ = Math.max(startZ, endZ);
        // Long arithmetic keeps width and area from overflowing on extreme int corners. Corners
        // (0,0) and (15,15) give 16 by 16, exactly 256, which is accepted; (0,0) to (16,15) gives
        // 272 and yields an empty set.
        long width = (long) maxX - minX + 1;
        long height = (long) maxZ - minZ + 1;
        if (width > 256 || height > 256 || width * height > 256
                || minX < -1_874_999 || maxX > 1_874_999 || minZ < -1_874_999 || maxZ > 1_874_999) {
            return Set.of();
        }

        // Chunks are inserted with x in the outer loop and z in the inner one, the set keeps that
        // order, and the returned set is read-only.
        Set<Long> selected = new LinkedHashSet<>();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                selected.add(ChunkPos.asLong(x, z));
            }
        }
        return Collections.unmodifiableSet(selected);
    }
}
