// Stand-in for Create's BlockEntityConfigurationPacket: a player's new settings for the machine at a position.
package com.simibubi.create.foundation.networking;

import net.minecraft.core.BlockPos;

public abstract class BlockEntityConfigurationPacket {
    protected BlockPos pos;

    protected BlockEntityConfigurationPacket(BlockPos pos) {
        this.pos = pos;
    }
}
