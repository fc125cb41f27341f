// Stand-in for the game's KeyMapping: a named key binding that counts the presses the host gives it.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;

public class KeyMapping {
    private final String name;
    private final InputConstants.Type type;
    private final int keyCode;
    private int clickCount;

    /**
     * The category is ignored here, whereas the game's KeyMapping keeps it.
     */
    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.type = type;
        this.keyCode = keyCode;
    }

    public String getName() {
        return name;
    }

    public int getKeyCode() {
        return keyCode;
    }

    /** A press of the bound key, as the host delivers it. */
    public void click() {
        clickCount++;
    }

    /** True once for each press not yet consumed. */
    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** The bound key's label: printable keys show their character, e.g. "K". */
    public Component getTranslatedKeyMessage() {
        if (type == InputConstants.Type.KEYSYM && keyCode > 32 && keyCode < 127) {
            return Component.literal(String.valueOf((char) keyCode));
        }
        return Component.translatable("key.keyboard.unknown");
    }
}
