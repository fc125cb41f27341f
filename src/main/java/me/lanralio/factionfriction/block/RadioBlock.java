package me.lanralio.factionfriction.block;

import me.lanralio.factionfriction.blockentity.RadioBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The radio block; its block entity registers it for EAS alerts in the land it stands in.
 */
public class RadioBlock extends Block implements EntityBlock {
    public RadioBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RadioBlockEntity(pos, state);
    }
}
