// Stand-in for the game's InventoryMenu: the menu a player has open when no container is.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        super(null, 0);
        // Unlike the game, only 36 main slots.
        for (int i = 0; i < 36; i++) addSlot(new Slot(inventory, i, 8 + (i % 9) * 18, 84 + (i / 9) * 18));
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
