// Stand-in for the game's ChestMenu: a chest's rows of slots above the player's inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;

    public ChestMenu(MenuType<?> type, int containerId, Inventory playerInventory, Container container, int rows) {
        super(type, containerId);
        this.container = container;
        for (int row = 0; row < rows; row++)
            for (int col = 0; col < 9; col++) addSlot(new Slot(container, col + row * 9, 8 + col * 18, 18 + row * 18));
        int top = 31 + rows * 18;
        // Hotbar slots 0–8 come first here; the game adds them after 9–35, so menu indices differ.
        for (int i = 0; i < 36; i++) addSlot(new Slot(playerInventory, i, 8 + (i % 9) * 18, i < 9 ? top + 58 : top + (i / 9 - 1) * 18));
    }

    public Container getContainer() {
        return container;
    }

    @Override
    public boolean stillValid(Player player) {
        return container.stillValid(player);
    }
}
