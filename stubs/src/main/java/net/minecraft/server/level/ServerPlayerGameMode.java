// Stand-in for the game's ServerPlayerGameMode: a player breaking and using blocks, posting the events the game posts.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /** The player breaks the block: BreakEvent first; a cancelled break leaves it standing. */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        BlockEvent.BreakEvent event = NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player));
        if (event.isCanceled()) return false;
        return level.destroyBlock(pos, true);
    }

    /**
     * The player right-clicks a block: RightClickBlock first; unless cancelled, a held block item
     * is placed against the clicked face (EntityPlaceEvent, undone when cancelled) and used up.
     */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, hit.getBlockPos()));
        if (event.isCanceled()) return event.getCancellationResult();
        if (!(stack.getItem() instanceof BlockItem item)) return InteractionResult.PASS;
        BlockPos target = level.getBlockState(hit.getBlockPos()).canBeReplaced() ? hit.getBlockPos() : hit.getBlockPos().relative(hit.getDirection());
        BlockState old = level.getBlockState(target);
        if (!old.canBeReplaced()) return InteractionResult.FAIL;
        // Default state only; the game asks the block for its placement state, facing for one.
        BlockState placed = item.getBlock().defaultBlockState();
        level.setBlock(target, placed, 11);
        if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, target, placed, player)).isCanceled()) {
            level.setBlock(target, old, 11);
            return InteractionResult.FAIL;
        }
        if (!player.getAbilities().instabuild) stack.shrink(1);
        return InteractionResult.SUCCESS;
    }

    /** The player uses the item in their hand without aiming at a block: RightClickItem. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
        if (event.isCanceled()) return event.getCancellationResult();
        // The item's own use is never run here, unlike the game.
        return InteractionResult.PASS;
    }
}
