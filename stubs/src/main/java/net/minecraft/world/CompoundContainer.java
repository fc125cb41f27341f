// Stand-in for the game's CompoundContainer: the two halves of a double chest seen as one container.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/**
 * Slots past the first half's size map into the second. Unlike the game's, stillValid here does
 * not ask both halves.
 */
public class CompoundContainer implements Container {
    private final Container container1;
    private final Container container2;

    public CompoundContainer(Container first, Container second) {
        this.container1 = first;
        this.container2 = second;
    }

    @Override
    public int getContainerSize() {
        return container1.getContainerSize() + container2.getContainerSize();
    }

    @Override
    public ItemStack getItem(int slot) {
        int split = container1.getContainerSize();
        return slot < split ? container1.getItem(slot) : container2.getItem(slot - split);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        int split = container1.getContainerSize();
        if (slot < split) container1.setItem(slot, stack);
        else container2.setItem(slot - split, stack);
    }

    @Override
    public void setChanged() {
        container1.setChanged();
        container2.setChanged();
    }
}
