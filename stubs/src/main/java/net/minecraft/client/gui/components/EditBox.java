// Stand-in for the game's EditBox: a one-line text field that really holds, filters and limits its text.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Typing is not handled in this stub: the text changes only through setValue and setMaxLength,
 * while the game's field also takes key presses and keeps a cursor and selection.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean editable = true;
    private Predicate<String> filter = Objects::nonNull;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /** Cuts the current text down to the new limit. */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            onValueChange();
        }
    }

    /** A value the filter refuses is ignored; an accepted one is cut to the limit. */
    public void setValue(String text) {
        if (!filter.test(text)) {
            return;
        }
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        onValueChange();
    }

    public String getValue() {
        return value;
    }

    private void onValueChange() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    /** Draws the text, or the hint while empty and unfocused. */
    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Only the text or hint is recorded; the game also draws the frame when bordered, and the
        // cursor.
        int textX = bordered ? getX() + 4 : getX();
        int textY = bordered ? getY() + (getHeight() - 8) / 2 : getY();
        if (value.isEmpty() && hint != null && !isFocused()) {
            guiGraphics.drawString(font, hint, textX, textY, 0xFF707070);
        } else {
            guiGraphics.drawString(font, value, textX, textY, editable ? 0xFFE0E0E0 : 0xFF707070);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        defaultButtonNarrationText(narrationElementOutput);
    }
}
