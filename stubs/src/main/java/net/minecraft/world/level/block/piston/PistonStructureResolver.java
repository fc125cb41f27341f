// Stand-in for the game's PistonStructureResolver: the blocks a piston would push in a line.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public class PistonStructureResolver {
    private static final int MAX_PUSH = 12;
    private final Level level;
    private final BlockPos pistonPos;
    private final Direction pushDirection;
    private final List<BlockPos> toPush = new ArrayList<>();
    private final List<BlockPos> toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction pistonDirection, boolean extending) {
        this.level = level;
        this.pistonPos = pistonPos;
        this.pushDirection = extending ? pistonDirection : pistonDirection.getOpposite();
    }

    /**
     * Walks from the piston face: solid blocks are pushed, the first replaceable one ends the line
     * (a non-air replaceable block there is destroyed). False when more than twelve would move.
     */
    public boolean resolve() {
        toPush.clear();
        toDestroy.clear();
        BlockPos pos = pistonPos.relative(pushDirection);
        // Every non-replaceable block counts as pushable; the game refuses immovable ones and
        // pulls slime-linked blocks.
        while (!level.getBlockState(pos).canBeReplaced()) {
            if (toPush.size() == MAX_PUSH) return false;
            toPush.add(pos);
            pos = pos.relative(pushDirection);
        }
        if (!level.getBlockState(pos).is(net.minecraft.world.level.block.Blocks.AIR)) toDestroy.add(pos);
        return true;
    }

    public List<BlockPos> getToPush() {
        return toPush;
    }

    public List<BlockPos> getToDestroy() {
        return toDestroy;
    }
}
