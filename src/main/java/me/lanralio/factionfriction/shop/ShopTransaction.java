/*
 * Carries out one shop purchase against a stock container, the shop's earnings container and a
 * player's inventory. purchase copies all three, checks the payment in the selected slot, and
 * pulls the sale items out of the stock copy. It then merges the payment into the earnings copy
 * and the goods into the inventory copy. The copies are written back only after every step has
 * succeeded, so a failure returns a message and leaves the real containers as they were. id is the
 * item comparison used for both price and sale, and insert does the stack merging.
 */
package me.lanralio.factionfriction.shop;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class ShopTransaction {
    /**
     * Returns null on success, or else a message for the player. The price check compares only the
     * registry key and the count of the held stack, not its components.
     */
    public static String purchase(ShopData.Shop shop, Container stock, Inventory inventory) {
        ItemStack held = inventory.getSelected();
        if (!id(held).equals(shop.price) || held.getCount() < shop.priceCount) {
            return "Not enough payment in your main hand.";
        }

        List<ItemStack> stockItems = copy(stock);
        List<ItemStack> earningsItems = copy(shop.earnings);
        List<ItemStack> inventoryItems = new ArrayList<>();
        // Slots 0 to 35 cover the main inventory including the hotbar, so the selected slot index
        // read later falls inside this list.
        for (int slot = 0; slot < 36; slot++) {
            inventoryItems.add(inventory.getItem(slot).copy());
        }

        List<ItemStack> purchased = new ArrayList<>();
        int needed = shop.saleCount;
        for (ItemStack stack : stockItems) {
            if (!id(stack).equals(shop.sale)) {
                continue;
            }

            // Stock is drained in slot order. For example, a saleCount of 10 with stacks of 4 and
            // 8 takes 4, then 6, and leaves 2 in the second stack.
            int take = Math.min(needed, stack.getCount());
            if (take <= 0) {
                continue;
            }

            ItemStack out = stack.copy();
            out.setCount(take);
            purchased.add(out);
            stack.shrink(take);
            needed -= take;
        }
        if (needed > 0) {
            return "This shop is out of stock.";
        }

        ItemStack payment = held.copy();
        payment.setCount(shop.priceCount);
        // insert may already have filled part of earningsItems before it fails, but only the copy
        // has changed.
        if (!insert(earningsItems, payment)) {
            return "This shop's earnings are full.";
        }

        // The payment leaves the selected slot before the goods are inserted, so a slot emptied by
        // paying can receive them.
        inventoryItems.get(inventory.selected).shrink(shop.priceCount);
        for (ItemStack stack : purchased) {
            if (!insert(inventoryItems, stack)) {
                return "You need more inventory space.";
            }
        }

        // Nothing reaches the real containers before this point, which is what makes every earlier
        // return leave them unchanged.
        for (int slot = 0; slot < stockItems.size(); slot++) {
            stock.setItem(slot, stockItems.get(slot));
        }
        for (int slot = 0; slot < earningsItems.size(); slot++) {
            shop.earnings.setItem(slot, earningsItems.get(slot));
        }
        for (int slot = 0; slot < 36; slot++) {
            inventory.setItem(slot, inventoryItems.get(slot));
        }
        stock.setChanged();
        shop.earnings.setChanged();
        inventory.setChanged();
        return null;
    }

    public static String id(ItemStack stack) {
        return stack.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    private static List<ItemStack> copy(Container container) {
        List<ItemStack> items = new ArrayList<>();
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            items.add(container.getItem(slot).copy());
        }
        return items;
    }

    /**
     * Merges into existing matching stacks first, then fills empty slots, capping each slot at 64
     * or at the item's max stack size, whichever is lower. For example, a slot holding 60 of a
     * 64-stack item takes 4 of an incoming 10, and the other 6 go to the first empty slot. Returns
     * false when items are left over, with the list already partly changed.
     */
    private static boolean insert(List<ItemStack> slots, ItemStack incoming) {
        ItemStack remaining = incoming.copy();
        for (ItemStack slot : slots) {
            if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, remaining)) {
                int amount = Math.min(remaining.getCount(), Math.max(0,
                        Math.min(64, slot.getMaxStackSize()) - slot.getCount()));
                slot.grow(amount);
                remaining.shrink(amount);
                if (remaining.isEmpty()) {
                    return true;
                }
            }
        }

        for (int index = 0; index < slots.size(); index++) {
            if (slots.get(index).isEmpty()) {
                int amount = Math.min(remaining.getCount(), Math.min(64, remaining.getMaxStackSize()));
                ItemStack placed = remaining.copy();
                placed.setCount(amount);
                slots.set(index, placed);
                remaining.shrink(amount);
                if (remaining.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }
}
