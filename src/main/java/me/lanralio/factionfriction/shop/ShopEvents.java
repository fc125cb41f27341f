/*
 * Protects shop blocks on the server and routes clicks on them. Right-clicks on a shop's sign or
 * chest go to ShopService to manage, buy or open stock. Breaking, placing, explosions and piston
 * moves that touch a shop block are cancelled or filtered out. Each handler asks ShopService.at
 * whether a position belongs to a shop, which covers the sign, the chest below it and a double
 * chest's other half.
 */
package me.lanralio.factionfriction.shop;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;

@EventBusSubscriber(modid = "factionfriction")
public final class ShopEvents {
    /**
     * Runs first and cancels every right-click on a shop block with a success result, so the
     * block's own action, such as opening the chest, never runs.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interact(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof ServerPlayer player)) return;
        ShopData.Shop shop = ShopService.at(level, event.getPos());
        if (shop == null) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // Off-hand clicks are still cancelled but do nothing else, so one click acts only once.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        // The owner sneaking with an empty main hand gets the management menu. Otherwise a click
        // on the sign buys, and a click on a chest half goes to chest, which opens the stock only
        // for an authorised owner.
        if (player.isShiftKeyDown() && player.getMainHandItem().isEmpty() && shop.owner.equals(SwitchyIdentity.id(player))) ShopService.open(player, shop);
        else if (event.getPos().equals(shop.sign)) ShopService.buy(player, shop);
        else ShopService.chest(player, shop);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void breakBlock(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (ShopService.at(level, event.getPos()) != null) {
            event.setCanceled(true);
            if (event.getPlayer() instanceof ServerPlayer player) ShopService.tell(player, "Use Remove Shop in the owner's shop menu before breaking this.");
        }
    }

    @SubscribeEvent
    public static void explosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Only the shop positions are removed from the blast list, so the rest of the explosion
        // still happens.
        event.getAffectedBlocks().removeIf(pos -> ShopService.at(level, pos) != null);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void place(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof ServerLevel level && ShopService.at(level, event.getPos()) != null) {
            event.setCanceled(true);
            // The player is told why only when a player placed the block; other entities are
            // simply blocked.
            if (event.getEntity() instanceof ServerPlayer player) ShopService.tell(player, "Remove the shop before changing its chest or sign.");
        }
    }

    @SubscribeEvent
    public static void piston(PistonEvent.Pre event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        PistonStructureResolver helper = event.getStructureHelper();
        if (helper == null) return;
        // resolve must run first to fill the push and destroy lists checked below.
        helper.resolve();
        // Block pushes that move a shop block or move something into one
        for (BlockPos pos : helper.getToPush()) if (ShopService.at(level, pos) != null || ShopService.at(level, pos.relative(event.getDirection())) != null) {
            event.setCanceled(true);
            return;
        }
        // Also stops a push that would break a shop block rather than move it.
        for (BlockPos pos : helper.getToDestroy()) if (ShopService.at(level, pos) != null) {
            event.setCanceled(true);
            return;
        }
    }
}
