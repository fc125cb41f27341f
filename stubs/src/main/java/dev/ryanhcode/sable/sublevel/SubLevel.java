// Stand-in for Sable's SubLevel: a ship, with its own id, whose blocks sit in a plot of the level and stand in the world where its pose puts them.
package dev.ryanhcode.sable.sublevel;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Position;
import net.minecraft.core.Vec3i;
import net.minecraft.world.phys.Vec3;

public abstract class SubLevel {
    /** Each plot is a square of this many blocks, on x and z. */
    public static final int PLOT_SIZE = 256;
    private final UUID uniqueId = UUID.randomUUID();
    private final BlockPos plotOrigin;
    private final BlockPos worldOrigin;
    private final Set<BlockPos> blocks = new HashSet<>();

    /** The plot starting at plotOrigin stands in the world with that corner at worldOrigin. */
    protected SubLevel(BlockPos plotOrigin, BlockPos worldOrigin) {
        this.plotOrigin = plotOrigin;
        this.worldOrigin = worldOrigin;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    /** The plot positions of the blocks this sub-level holds (the live set). */
    public Set<BlockPos> getBlocks() {
        return blocks;
    }

    public BlockPos getWorldOrigin() {
        return worldOrigin;
    }

    public boolean plotContains(Vec3i pos) {
        int dx = pos.getX() - plotOrigin.getX(), dz = pos.getZ() - plotOrigin.getZ();
        return dx >= 0 && dx < PLOT_SIZE && dz >= 0 && dz < PLOT_SIZE;
    }

    /** The plot position of a world block position. */
    public BlockPos toPlot(BlockPos world) {
        return world.offset(plotOrigin.getX() - worldOrigin.getX(), plotOrigin.getY() - worldOrigin.getY(), plotOrigin.getZ() - worldOrigin.getZ());
    }

    /** The world point of a point in the plot. */
    public Vec3 toWorld(Position plot) {
        return new Vec3(plot.x() - plotOrigin.getX() + worldOrigin.getX(), plot.y() - plotOrigin.getY() + worldOrigin.getY(),
                plot.z() - plotOrigin.getZ() + worldOrigin.getZ());
    }
}
