/*
 * Draws a flat button whose background fades toward a hover colour, and shows a green glow, accent
 * bar and border while hovered. After each press it shows a flash that widens as it fades.
 * hoverProgress steps toward 0 or 1 once per render, so the fade speed follows the frame rate.
 * Labels wider than the button are scaled down around their centre.
 */
package me.lanralio.factionfriction.client.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class ModernButton extends Button {
    private static final int TEXT_COLOR = 0xFFFFFFFF;
    private static final int DISABLED_TEXT_COLOR = 0xFF888888;
    private static final int BORDER_SIZE = 1;
    private static final int ACCENT_BAR_WIDTH = 2;
    /**
     * The change in hoverProgress per rendered frame, so a full fade takes about six frames.
     */
    private static final float HOVER_STEP = 0.18f;

    private long pressedAt;
    private final int color;
    private final int hoverColor;
    private float hoverProgress = 0.0f;

    public ModernButton(int x, int y, int width, int height, Component message, OnPress onPress, int color, int hoverColor) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        this.color = color;
        this.hoverColor = hoverColor;
    }

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        // Disabled buttons always fade out, even while hovered.
        boolean targetHovered = isHoveredOrFocused() && active;
        hoverProgress += targetHovered ? HOVER_STEP : -HOVER_STEP;
        hoverProgress = Math.max(0.0f, Math.min(1.0f, hoverProgress));

        int backgroundColor = getBackgroundColor();
        int textColor = active ? TEXT_COLOR : DISABLED_TEXT_COLOR;

        guiGraphics.fill(getX(), getY(), getRight(), getBottom(), backgroundColor);

        if (hoverProgress > 0.0f && active) {
            int glowAlpha = (int) (48.0f * hoverProgress);
            // Glow alpha rises to 48 at full hover, and is 24 at progress 0.5, over a fixed green.
            int glow = (glowAlpha << 24) | 0x00_55FF55;
            guiGraphics.fill(getX(), getY(), getRight(), getBottom(), glow);

            int barWidth = Math.max(1, Math.round(ACCENT_BAR_WIDTH * hoverProgress));
            guiGraphics.fill(getX(), getY() + BORDER_SIZE, getX() + barWidth, getBottom() - BORDER_SIZE, 0xFF55FF55);

            drawBorder(guiGraphics, 0xFF55FF55);
        } else {
            drawBorder(guiGraphics, 0xFF3A3A3A);
        }

        // Flash strength falls linearly from 1 to 0 over 260 ms after a press. At 130 ms it is
        // 0.5, and a 200-pixel button is then inset 30 pixels on each side. The inset shrinks as
        // the strength falls, so the bar widens while it fades.
        float press = Math.max(0.0f, 1.0f - (System.nanoTime() - pressedAt) / 260_000_000.0f);
        if (press > 0.0f) {
            int inset = Math.round(getWidth() * press * 0.30f);
            guiGraphics.fill(getX() + inset, getY() + BORDER_SIZE, getRight() - inset, getBottom() - BORDER_SIZE,
                    ((int) (60.0f * press) << 24) | 0x00_55FF55);
        }

        Font font = Minecraft.getInstance().font;
        Component msg = getMessage();
        int textWidth = font.width(msg);
        // Leaves 3 pixels on each side. A 120-pixel label in a 100-pixel button gets scale 94/120,
        // about 0.78.
        int maxTextWidth = Math.max(1, getWidth() - 6);
        float textScale = textWidth > maxTextWidth ? (float) maxTextWidth / textWidth : 1.0f;
        int centerX = getX() + getWidth() / 2;
        int centerY = getY() + (getHeight() - font.lineHeight) / 2 + 1;

        if (textScale < 1.0f) {
            guiGraphics.pose().pushPose();
            // The translate, scale and translate-back steps scale about the label's centre point,
            // so the shrunk text stays centred.
            guiGraphics.pose().translate(centerX, centerY + font.lineHeight / 2.0f, 0.0f);
            guiGraphics.pose().scale(textScale, textScale, 1.0f);
            guiGraphics.pose().translate(-centerX, -(centerY + font.lineHeight / 2.0f), 0.0f);
            guiGraphics.drawCenteredString(font, msg, centerX, centerY, textColor);
            guiGraphics.pose().popPose();
        } else {
            guiGraphics.drawCenteredString(font, msg, centerX, centerY, textColor);
        }
    }

    /**
     * Disabled buttons use the base colour dimmed and ignore hover.
     */
    private int getBackgroundColor() {
        if (!active) {
            return dimColor(color);
        }
        return lerpColor(color, hoverColor, hoverProgress);
    }

    private void drawBorder(GuiGraphics guiGraphics, int color) {
        int x = getX();
        int y = getY();
        int right = getRight();
        int bottom = getBottom();
        guiGraphics.fill(x, y, right, y + BORDER_SIZE, color);
        guiGraphics.fill(x, bottom - BORDER_SIZE, right, bottom, color);
        guiGraphics.fill(x, y, x + BORDER_SIZE, bottom, color);
        guiGraphics.fill(right - BORDER_SIZE, y, right, bottom, color);
    }

    /**
     * Interpolates each ARGB channel separately. At progress 0.5, channel values 0x30 and 0x68
     * give 0x4C.
     */
    private static int lerpColor(int from, int to, float progress) {
        int fa = (from >> 24) & 0xFF;
        int fr = (from >> 16) & 0xFF;
        int fg = (from >> 8) & 0xFF;
        int fb = from & 0xFF;

        int ta = (to >> 24) & 0xFF;
        int tr = (to >> 16) & 0xFF;
        int tg = (to >> 8) & 0xFF;
        int tb = to & 0xFF;

        int a = (int) (fa + (ta - fa) * progress);
        int r = (int) (fr + (tr - fr) * progress);
        int g = (int) (fg + (tg - fg) * progress);
        int b = (int) (fb + (tb - fb) * progress);

        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Keeps alpha and scales the RGB channels to 55%, truncating, so 0x30 becomes 26.
     */
    private static int dimColor(int argb) {
        int a = (argb & 0xFF000000);
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;

        r = (int) (r * 0.55f);
        g = (int) (g * 0.55f);
        b = (int) (b * 0.55f);

        return a | (r << 16) | (g << 8) | b;
    }

    @Override
    public void onPress() {
        // Stamped before the press action runs; renderWidget measures the flash from this time.
        this.pressedAt = System.nanoTime();
        super.onPress();
    }

    @Override
    public void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        this.defaultButtonNarrationText(narrationElementOutput);
    }
}
