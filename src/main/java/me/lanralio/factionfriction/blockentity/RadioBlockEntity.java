package me.lanralio.factionfriction.blockentity;

import me.lanralio.factionfriction.registry.ModBlockEntities;
import me.lanralio.factionfriction.util.RadioAlertService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The radio's block entity: while loaded on the server it is registered with RadioAlertService,
 * which sounds it when its faction sends an EAS alert.
 */
public class RadioBlockEntity extends BlockEntity {

    public RadioBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.RADIO.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (this.level instanceof ServerLevel serverLevel) RadioAlertService.register(serverLevel, this.worldPosition);
    }

    @Override
    public void setRemoved() {
        if (this.level instanceof ServerLevel serverLevel) RadioAlertService.unregister(serverLevel, this.worldPosition);
        super.setRemoved();
    }
}
