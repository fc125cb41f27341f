// Stand-in for the game's BlockBehaviour: block settings and the hooks a level calls on placement and removal.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.material.Fluid;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    /** Called after the level stored this block's state at pos. */
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    /** Called after the level replaced this block's state; drops the block entity when the block changes. */
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (this instanceof EntityBlock && !newState.is(state.getBlock())) level.removeBlockEntity(pos);
    }

    /** A tick the level scheduled for this block at pos. */
    protected void tick(BlockState state, ServerLevel level, BlockPos pos) {
    }

    public static class Properties {
        boolean replaceable;
        boolean ignitedByLava;
        Fluid fluid;

        public static Properties of() {
            return new Properties();
        }

        /** Other blocks may be placed into this one (air, fluids, fire). */
        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        /** Fire spreads next to this block. */
        public Properties ignitedByLava() {
            this.ignitedByLava = true;
            return this;
        }

        public Properties liquid(Fluid fluid) {
            this.fluid = fluid;
            return replaceable();
        }
    }
}
