/*
 * Sizes a centred panel from the window size and derives a scale factor that subclasses apply to
 * their offsets through s(). init recomputes the panel bounds and scale. renderChrome draws the
 * backdrop and window from them, and the content helpers give insets inside the panel, so
 * subclasses must call super.init() before laying out widgets. Subclasses can override the size,
 * fraction and scale hooks.
 */
package me.lanralio.factionfriction.client.ui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Base screen enforcing consistent sizing and scale for all FactionFriction menus.
 */
public abstract class FFScreen extends Screen {

    private static final int SCREEN_MARGIN = 16;

    protected int panelX;
    protected int panelY;
    protected int panelWidth;
    protected int panelHeight;
    protected float uiScale = 1.0f;

    protected FFScreen(Component title) {
        super(title);
    }

    protected int baseWidth() {
        return 320;
    }

    protected int baseHeight() {
        return 240;
    }

    protected int minWidth() {
        return 220;
    }

    protected int minHeight() {
        return 140;
    }

    protected int maxWidth() {
        return Math.max(minWidth(), baseWidth() + 160);
    }

    protected int maxHeight() {
        return Math.max(minHeight(), baseHeight() + 120);
    }

    protected float widthFraction() {
        return 0.78f;
    }

    protected float heightFraction() {
        return 0.82f;
    }

    protected float minUiScale() {
        return 0.65f;
    }

    protected float maxUiScale() {
        return 1.75f;
    }

    @Override
    protected void init() {
        recomputeBounds();
    }

    protected void recomputeBounds() {
        // Leaves a 16-pixel margin on each side, but never less than the minimum size. Example: an
        // 854x480 window gives 822x448 available and targets of 641x367. With the default bounds
        // these clamp to 480x360.
        int availableW = Math.max(minWidth(), this.width - SCREEN_MARGIN * 2);
        int availableH = Math.max(minHeight(), this.height - SCREEN_MARGIN * 2);

        int targetW = Math.round(availableW * widthFraction());
        int targetH = Math.round(availableH * heightFraction());

        panelWidth = clamp(targetW, minWidth(), Math.min(maxWidth(), availableW));
        panelHeight = clamp(targetH, minHeight(), Math.min(maxHeight(), availableH));

        panelX = (this.width - panelWidth) / 2;
        panelY = (this.height - panelHeight) / 2;
        uiScale = computeUiScale();
    }

    /**
     * Takes the smaller of the two ratios to the base size so content fits both ways, then clamps
     * it to the scale bounds. For the 480x360 panel both ratios are 1.5.
     */
    protected float computeUiScale() {
        float scaleW = (float) panelWidth / Math.max(1, baseWidth());
        float scaleH = (float) panelHeight / Math.max(1, baseHeight());
        float scale = Math.min(scaleW, scaleH);
        return Math.max(minUiScale(), Math.min(maxUiScale(), scale));
    }

    /**
     * Keeps any non-zero offset at least one pixel in its own direction. At scale 0.65, s(16)
     * gives 10, and s(1) still gives 1.
     */
    protected int s(int px) {
        if (px == 0) {
            return 0;
        }
        int scaled = Math.round(px * uiScale);
        return px > 0 ? Math.max(1, scaled) : Math.min(-1, scaled);
    }

    private static int clamp(int preferred, int min, int max) {
        // When the upper bound is below the lower one, the upper bound wins, so the panel never
        // exceeds the available space.
        if (max < min) {
            return max;
        }
        return Math.max(min, Math.min(preferred, max));
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The background is drawn by renderChrome instead.
    }

    protected void renderChrome(GuiGraphics graphics, Component title) {
        UIHelper.drawBackground(graphics, this.width, this.height);
        UIHelper.drawWindow(graphics, this.font, panelX, panelY, panelWidth, panelHeight, title, uiScale);
    }

    protected int contentX() {
        return panelX + s(16);
    }

    protected int contentWidth() {
        return panelWidth - s(32);
    }

    protected int contentTop() {
        return panelY + s(32);
    }

    protected int contentBottom() {
        return panelY + panelHeight - s(12);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
