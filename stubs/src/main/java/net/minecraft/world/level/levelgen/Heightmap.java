// Stand-in for the game's Heightmap: which blocks count when looking for a column's top.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

public final class Heightmap {
    private Heightmap() {
    }

    public enum Types {
        /** Solid blocks and fluids. */
        MOTION_BLOCKING_NO_LEAVES,
        /** Solid blocks only, so the bed under water. */
        OCEAN_FLOOR;

        public boolean isOpaque(BlockState state) {
            return !state.canBeReplaced() || (this == MOTION_BLOCKING_NO_LEAVES && !state.getFluidState().isEmpty());
        }
    }
}
