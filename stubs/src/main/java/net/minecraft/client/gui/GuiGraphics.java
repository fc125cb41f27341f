// Stand-in for the game's GuiGraphics: nothing is rendered; the text it is asked to draw is recorded in order so it can be read back.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Nothing is rendered in this stub, unlike the game, where GuiGraphics draws to the screen; only
 * the visible text of drawString, drawCenteredString and renderTooltip is recorded.
 */
public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final List<String> drawnText = new ArrayList<>();

    public GuiGraphics() {
    }

    /** The visible text drawn so far (formatting codes removed), in drawing order. */
    public List<String> getDrawnText() {
        return Collections.unmodifiableList(drawnText);
    }

    public PoseStack pose() {
        return pose;
    }

    public void flush() {
    }

    /**
     * Empty here, so no rectangle is painted, unlike the game, which fills it in the given colour;
     * fillGradient and the scissor methods below also do nothing.
     */
    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void fillGradient(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) {
    }

    public void enableScissor(int minX, int minY, int maxX, int maxY) {
    }

    public void disableScissor() {
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return text == null ? 0 : draw(font, text, x);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return draw(font, text.getString(), x);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return draw(font, text.text(), x);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        draw(font, text, x - font.width(text) / 2);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawCenteredString(font, text.text(), x, y, color);
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        // Only the text is recorded, at the mouse x; the game draws a tooltip box near the cursor
        // instead.
        draw(font, text.getString(), mouseX);
    }

    private int draw(Font font, String text, int x) {
        drawnText.add(Font.visible(text));
        return x + font.width(text);
    }
}
