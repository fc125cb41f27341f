// Stand-in for Create's BlockBreakingKineticBlockEntity: a machine (drill, saw) that breaks the block it faces.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockBreakingKineticBlockEntity extends BlockEntity {
    protected BlockPos breakingPos;

    protected BlockBreakingKineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, Direction facing) {
        super(type, pos, state);
        this.breakingPos = pos.relative(facing);
    }
}
