// Stand-in for the game's SignText: the four lines and colour of one face of a sign.
package net.minecraft.world.level.block.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

public final class SignText {
    private final Component[] messages;
    private final DyeColor color;

    public SignText() {
        this(new Component[] {Component.empty(), Component.empty(), Component.empty(), Component.empty()}, DyeColor.BLACK);
    }

    private SignText(Component[] messages, DyeColor color) {
        this.messages = messages;
        this.color = color;
    }

    public Component getMessage(int line, boolean filtered) {
        // Ignores filtered, unlike the game, which then returns the line's filtered version.
        return messages[line];
    }

    public SignText setMessage(int line, Component message) {
        Component[] changed = messages.clone();
        changed[line] = message;
        return new SignText(changed, color);
    }

    public DyeColor getColor() {
        return color;
    }

    public SignText setColor(DyeColor color) {
        return new SignText(messages, color);
    }
}
