// Stand-in for Sable's ServerSubLevel: a ship on the server, which remembers the ship it split off from.
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;

import net.minecraft.core.BlockPos;

public class ServerSubLevel extends SubLevel {
    private final UUID splitFrom;

    public ServerSubLevel(BlockPos plotOrigin, BlockPos worldOrigin, UUID splitFrom) {
        super(plotOrigin, worldOrigin);
        this.splitFrom = splitFrom;
    }

    /** The id of the sub-level this one split off from, or null for one assembled from the world. */
    public UUID getSplitFromSubLevel() {
        return splitFrom;
    }
}
