// Stand-in for Sable's ServerSubLevelContainer: makes ships from world blocks, splits ships and removes them, moving their blocks in the level.
package dev.ryanhcode.sable.api.sublevel;

import java.util.Collection;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public class ServerSubLevelContainer extends SubLevelContainer {
    /** Plots lie in a row far out on x, one plot apart. */
    private static final int PLOT_X = 20_000_000;
    private static final int PLOT_Z = 20_000_000;
    private final ServerLevel level;
    private int plots;

    ServerSubLevelContainer(ServerLevel level) {
        this.level = level;
    }

    /** Makes a ship of the world blocks: they move into a new plot and stand where they stood. */
    public ServerSubLevel assemble(Collection<BlockPos> worldBlocks) {
        int minX = worldBlocks.stream().mapToInt(BlockPos::getX).min().orElse(0);
        int minZ = worldBlocks.stream().mapToInt(BlockPos::getZ).min().orElse(0);
        ServerSubLevel subLevel = new ServerSubLevel(nextPlot(), new BlockPos(minX, 0, minZ), null);
        for (BlockPos world : worldBlocks) move(world, subLevel, subLevel.toPlot(world));
        subLevels.put(subLevel.getUniqueId(), subLevel);
        return subLevel;
    }

    /** Splits the given plot blocks off the ship into a new ship that remembers its parent. */
    public ServerSubLevel split(ServerSubLevel from, Collection<BlockPos> plotBlocks) {
        ServerSubLevel subLevel = new ServerSubLevel(nextPlot(), from.getWorldOrigin(), from.getUniqueId());
        for (BlockPos plot : plotBlocks) {
            if (!from.getBlocks().remove(plot)) continue;
            BlockPos world = BlockPos.containing(from.toWorld(Vec3.atCenterOf(plot)));
            move(plot, subLevel, subLevel.toPlot(world));
        }
        subLevels.put(subLevel.getUniqueId(), subLevel);
        return subLevel;
    }

    /** Takes the ship out of the level; a removed ship's blocks are gone, an unloaded one's stay in its plot. */
    public void removeSubLevel(SubLevel subLevel, SubLevelObserver.RemovalReason reason) {
        if (reason == SubLevelObserver.RemovalReason.REMOVED) {
            for (BlockPos plot : subLevel.getBlocks()) level.setBlock(plot, Blocks.AIR.defaultBlockState(), 3);
        }
        remove(subLevel, reason);
    }

    private BlockPos nextPlot() {
        return new BlockPos(PLOT_X + SubLevel.PLOT_SIZE * plots++, 0, PLOT_Z);
    }

    private void move(BlockPos source, SubLevel to, BlockPos plot) {
        level.setBlock(plot, level.getBlockState(source), 3);
        level.setBlock(source, Blocks.AIR.defaultBlockState(), 3);
        to.getBlocks().add(plot);
    }
}
