// Stand-in for Offroad's MultiMiningServerManager: holds BlockBreakingData, one block being mined by the machines that supply it.
package dev.ryanhcode.offroad.handlers.server;

import java.util.List;

import net.minecraft.core.BlockPos;

public final class MultiMiningServerManager {
    private MultiMiningServerManager() {
    }

    public static final class BlockBreakingData {
        private final BlockPos breakingPos;
        private final List<Object> suppliers;

        public BlockBreakingData(BlockPos breakingPos, List<Object> suppliers) {
            this.breakingPos = breakingPos;
            this.suppliers = suppliers;
        }
    }
}
