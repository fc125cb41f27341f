// Stand-in for the game's FireBlock: fire that, on its scheduled tick, spreads into the air next to burnable blocks.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class FireBlock extends Block {
    public FireBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        if (level instanceof ServerLevel server) server.scheduleTick(pos, this, 30);
    }

    /** Lights each air block around that touches a burnable block. */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos) {
        // This fire never ages, burns out or consumes blocks, unlike the game's.
        for (Direction side : Direction.values()) {
            BlockPos target = pos.relative(side);
            if (level.getBlockState(target).is(Blocks.AIR) && burnableAround(level, target)) level.setBlock(target, defaultBlockState(), 3);
        }
    }

    private static boolean burnableAround(ServerLevel level, BlockPos pos) {
        for (Direction side : Direction.values()) if (level.getBlockState(pos.relative(side)).ignitedByLava()) return true;
        return false;
    }
}
