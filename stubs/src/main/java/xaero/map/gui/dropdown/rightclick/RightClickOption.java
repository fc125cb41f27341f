// Stand-in for Xaero's World Map RightClickOption: one entry of the map's right-click menu.
package xaero.map.gui.dropdown.rightclick;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import xaero.map.gui.IRightClickableElement;

public abstract class RightClickOption {
    protected final String name;
    protected final int index;
    protected final IRightClickableElement target;
    private boolean active = true;

    // The name is a translation key.
    public RightClickOption(String name, int index, IRightClickableElement target) {
        this.name = name;
        this.index = index;
        this.target = target;
    }

    public abstract void onAction(Screen screen);

    public boolean isActive() {
        return active;
    }

    public RightClickOption setActive(boolean active) {
        this.active = active;
        return this;
    }

    public String getDisplayName() {
        return Component.translatable(name).getString();
    }

    // A click on the entry; an inactive entry does nothing.
    public void onSelected(Screen screen) {
        if (isActive()) onAction(screen);
    }
}
