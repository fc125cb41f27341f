/*
 * Decides whether a player stands within a given distance of a chunk, measured horizontally to the
 * nearest point of the chunk's 16 by 16 block square.
 */
package me.lanralio.factionfriction.util;

public final class ClaimDistance {
    private ClaimDistance() {
    }

    public static boolean isWithinRange(double playerX, double playerZ, int chunkX, int chunkZ,
                                         int maxDistance) {
        if (!Double.isFinite(playerX) || !Double.isFinite(playerZ) || maxDistance < 0) {
            return false;
        }
        // A limit of zero means no limit. A negative limit or a non-finite coordinate always
        // fails.
        if (maxDistance == 0) {
            return true;
        }

        double minimumX = chunkX * 16L;
        double minimumZ = chunkZ * 16L;
        // The gap is zero inside the square. Chunk 0 spans x 0 to 16, so a player at x 20 is 4
        // blocks away.
        double deltaX = Math.max(Math.max(minimumX - playerX, playerX - (minimumX + 16D)), 0D);
        double deltaZ = Math.max(Math.max(minimumZ - playerZ, playerZ - (minimumZ + 16D)), 0D);
        return deltaX * deltaX + deltaZ * deltaZ <= (double) maxDistance * maxDistance;
    }
}
