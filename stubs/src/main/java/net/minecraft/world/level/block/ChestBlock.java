// Stand-in for the game's ChestBlock: a chest facing a direction, single or one half of a double chest.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class ChestBlock extends Block implements EntityBlock {
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class);
    public static final EnumProperty<ChestType> TYPE = EnumProperty.create("type", ChestType.class);

    public ChestBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Only facing and type; the game's chest also has a waterlogged property.
        builder.add(FACING, TYPE);
    }

    /** A new lone chest joins a lone chest facing the same way on either side of it into a double chest. */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        if (oldState.is(this) || state.getValue(TYPE) != ChestType.SINGLE) return;
        for (ChestType type : new ChestType[]{ChestType.LEFT, ChestType.RIGHT}) {
            BlockPos partnerPos = pos.relative(getConnectedDirection(state.setValue(TYPE, type)));
            BlockState partner = level.getBlockState(partnerPos);
            if (partner.is(this) && partner.getValue(TYPE) == ChestType.SINGLE && partner.getValue(FACING) == state.getValue(FACING)) {
                level.setBlock(pos, state.setValue(TYPE, type), 3);
                level.setBlock(partnerPos, partner.setValue(TYPE, type == ChestType.LEFT ? ChestType.RIGHT : ChestType.LEFT), 3);
                return;
            }
        }
    }

    /** A removed half of a double chest leaves its partner a lone chest. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        super.onRemove(state, level, pos, newState, movedByPiston);
        if (newState.is(this) || state.getValue(TYPE) == ChestType.SINGLE) return;
        BlockPos partnerPos = pos.relative(getConnectedDirection(state));
        BlockState partner = level.getBlockState(partnerPos);
        if (partner.is(this) && partner.getValue(TYPE) != ChestType.SINGLE) level.setBlock(partnerPos, partner.setValue(TYPE, ChestType.SINGLE), 3);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ChestBlockEntity(pos, state);
    }

    /** The side the other half of a double chest is on: a left half's partner is clockwise of its facing. */
    public static Direction getConnectedDirection(BlockState state) {
        Direction facing = state.getValue(FACING);
        return state.getValue(TYPE) == ChestType.LEFT ? facing.getClockWise() : facing.getCounterClockWise();
    }

    /** The chest's items; both halves together for a double chest whose partner is in place. */
    public static Container getContainer(ChestBlock block, BlockState state, Level level, BlockPos pos, boolean ignoreBlocked) {
        // ignoreBlocked is never read here; the game returns null for a chest blocked from above
        // unless it is set.
        if (!(level.getBlockEntity(pos) instanceof ChestBlockEntity self)) return null;
        if (state.getValue(TYPE) == ChestType.SINGLE) return self;
        BlockPos partnerPos = pos.relative(getConnectedDirection(state));
        BlockState partnerState = level.getBlockState(partnerPos);
        if (!partnerState.is(block) || partnerState.getValue(TYPE) == state.getValue(TYPE)
                || !(level.getBlockEntity(partnerPos) instanceof ChestBlockEntity partner)) return self;
        return state.getValue(TYPE) == ChestType.RIGHT ? new CompoundContainer(self, partner) : new CompoundContainer(partner, self);
    }
}
