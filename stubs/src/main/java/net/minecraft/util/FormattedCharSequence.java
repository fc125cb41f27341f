// Stand-in for the game's FormattedCharSequence: a run of styled text laid out for drawing.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    static FormattedCharSequence forward(String text, Style style) {
        return new Forward(text, style);
    }

    String text();

    Style style();

    record Forward(String text, Style style) implements FormattedCharSequence {
    }
}
