// Stand-in for the game's NarrationElementOutput: receives what a widget would have the screen reader say.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void add(NarratedElementType type, Component contents);
}
