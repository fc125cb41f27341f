package me.lanralio.factionfriction.block;

import me.lanralio.factionfriction.blockentity.SirenBlockEntity;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * The siren block. SOUNDING follows the attack state of the faction whose land it stands in, and
 * the faction keeps the siren's position while it stands there.
 */
public class SirenBlock extends Block implements EntityBlock {
    public static final BooleanProperty SOUNDING = BooleanProperty.create("sounding");

    public SirenBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(SOUNDING, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SOUNDING);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SirenBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (type != ModBlockEntities.SIREN.get()) return null;
        return level.isClientSide
                ? (l, pos, s, be) -> SirenBlockEntity.clientTick(l, pos, s, (SirenBlockEntity) be)
                : (l, pos, s, be) -> SirenBlockEntity.serverTick(l, pos, s, (SirenBlockEntity) be);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // A SOUNDING change replaces the state in place; only a new siren is recorded.
        if (level instanceof ServerLevel serverLevel && !oldState.is(this)) track(serverLevel, pos, true);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (level instanceof ServerLevel serverLevel && !newState.is(this)) track(serverLevel, pos, false);
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    private static void track(ServerLevel level, BlockPos pos, boolean placed) {
        FactionManager manager = FactionManager.get(level.getServer());
        Faction faction = manager.getFactionByChunk(level, new ChunkPos(pos));
        if (faction == null) return;
        if (placed) faction.addSiren(pos);
        else faction.removeSiren(pos);
        manager.setDirty();
    }
}
