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
        builder.add(FACING, TYPE);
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
        if (!(level.getBlockEntity(pos) instanceof ChestBlockEntity self)) return null;
        if (state.getValue(TYPE) == ChestType.SINGLE) return self;
        BlockPos partnerPos = pos.relative(getConnectedDirection(state));
        BlockState partnerState = level.getBlockState(partnerPos);
        if (!partnerState.is(block) || partnerState.getValue(TYPE) == state.getValue(TYPE)
                || !(level.getBlockEntity(partnerPos) instanceof ChestBlockEntity partner)) return self;
        return state.getValue(TYPE) == ChestType.RIGHT ? new CompoundContainer(self, partner) : new CompoundContainer(partner, self);
    }
}
