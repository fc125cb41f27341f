/*
 * Static drawing helpers give the mod's screens a shared look: ARGB color constants, plus routines
 * that paint backgrounds, panels, windows, dividers, section headers, sidebar rows, tier badges,
 * stat chips and faint hint text through GuiGraphics. The composite routines build on the small
 * ones. drawPanel and drawWindow both lay down drawShadow, then a vertical gradient, then
 * drawBorder last so the frame sits over the fill. Methods that take a scale round each scaled
 * size and clamp it to a minimum, and every unscaled overload passes 1.0f.
 */
package me.lanralio.factionfriction.client.ui;

import me.lanralio.factionfriction.faction.FactionTier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class UIHelper {
    // Surfaces
    public static final int COLOR_BACKGROUND   = 0xD9000000;
    public static final int COLOR_PANEL        = 0xFF1E1E1E;
    public static final int COLOR_BORDER       = 0xFF55FF55;
    public static final int COLOR_BUTTON       = 0xFF333333;
    public static final int COLOR_BUTTON_HOVER = 0xFF444444;
    public static final int COLOR_PANEL_TOP    = 0xFF242424;
    public static final int COLOR_PANEL_BOTTOM = 0xFF151515;
    public static final int COLOR_HEADER_TOP   = 0xFF2A2A2A;
    public static final int COLOR_HEADER_BOTTOM = 0xFF1A1A1A;
    public static final int COLOR_SIDEBAR      = 0xFF181818;
    public static final int COLOR_SIDEBAR_SELECTED = 0xFF262626;
    public static final int COLOR_DIVIDER      = 0xFF303030;

    // Accent
    public static final int COLOR_ACCENT       = 0xFF55FF55;
    public static final int COLOR_ACCENT_DIM   = 0xFF2E6B2E;
    public static final int COLOR_ACCENT_SOFT  = 0x3355FF55;

    // Text
    public static final int COLOR_TEXT         = 0xFFEDEDED;
    public static final int COLOR_TEXT_MUTED   = 0xFFAAAAAA;
    public static final int COLOR_TEXT_FAINT   = 0xFF777777;

    // Status
    public static final int COLOR_DANGER       = 0xFFFF5555;
    public static final int COLOR_DANGER_DIM   = 0xFF6B2E2E;
    public static final int COLOR_WARNING      = 0xFFFFD255;

    public static final int COLOR_SHADOW = 0x50000000;

    /**
     * Tier colors are indexed by FactionTier ordinal through getTierColor, and tiers past the last
     * entry reuse it.
     */
    private static final int[] TIER_COLORS = {
            0xFF7FA8FF,
            0xFFC080FF,
            0xFFFFD255,
    };

    /**
     * Covers the whole given area with the translucent backdrop, so anything drawn after this call
     * stays on top of it.
     */
    public static void drawBackground(GuiGraphics graphics, int width, int height) {
        graphics.fill(0, 0, width, height, COLOR_BACKGROUND);
    }

    public static void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        drawShadow(graphics, x, y, width, height);
        graphics.fillGradient(x, y, x + width, y + height, COLOR_PANEL_TOP, COLOR_PANEL_BOTTOM);
        drawBorder(graphics, x, y, width, height, COLOR_BORDER);
    }

    /**
     * Paints two translucent strips, three pixels thick, below and to the right of the box, each
     * shifted three pixels outward. For a box at (10,10) sized 100x50, the strips span x 13..113,
     * y 60..63 and x 110..113, y 13..63.
     */
    public static void drawShadow(GuiGraphics graphics, int x, int y, int width, int height) {
        int s = 3;
        graphics.fill(x + s, y + height, x + width + s, y + height + s, 0x40000000);
        graphics.fill(x + width, y + s, x + width + s, y + height + s, 0x40000000);
    }

    /**
     * Draws a one-pixel frame on the rectangle's outermost pixels, and corners are painted twice.
     * Content must be inset by at least one pixel or the frame covers it.
     */
    public static void drawBorder(GuiGraphics graphics, int x, int y, int width, int height, int color) {
        graphics.fill(x, y, x + width, y + 1, color);
        graphics.fill(x, y + height - 1, x + width, y + height, color);
        graphics.fill(x, y, x + 1, y + height, color);
        graphics.fill(x + width - 1, y, x + width, y + height, color);
    }

    /**
     * Centers the text on x. Any exception from the draw call is caught and dropped, so the
     * caller's remaining drawing still runs.
     */
    public static void drawCenteredStringSafe(GuiGraphics graphics, net.minecraft.client.gui.Font font, net.minecraft.network.chat.Component text, int x, int y, int color) {
        try {
            graphics.drawCenteredString(font, text, x, y, color);
        } catch (Exception ignored) {
        }
    }

    /**
     * Behaves like the Component overload, but for a plain String.
     */
    public static void drawCenteredStringSafe(GuiGraphics graphics, net.minecraft.client.gui.Font font, String text, int x, int y, int color) {
        try {
            graphics.drawCenteredString(font, text, x, y, color);
        } catch (Exception ignored) {
        }
    }

    public static void drawWindow(GuiGraphics graphics, net.minecraft.client.gui.Font font,
                                  int x, int y, int width, int height, net.minecraft.network.chat.Component title) {
        drawWindow(graphics, font, x, y, width, height, title, 1.0f);
    }

    /**
     * The header is round(24 times scale) tall with a floor of 12, so scale 0.4 gives 10, raised
     * to 12. The title top is inset round(8 times scale), at least 2. The one-pixel accent stripe
     * sits just below the header inside the body. The border uses the accent color rather than
     * drawPanel's COLOR_BORDER.
     */
    public static void drawWindow(GuiGraphics graphics, net.minecraft.client.gui.Font font,
                                  int x, int y, int width, int height,
                                  net.minecraft.network.chat.Component title, float scale) {
        drawShadow(graphics, x, y, width, height);
        graphics.fillGradient(x, y, x + width, y + height, COLOR_PANEL_TOP, COLOR_PANEL_BOTTOM);

        int headerHeight = Math.max(12, Math.round(24f * scale));
        graphics.fillGradient(x, y, x + width, y + headerHeight, COLOR_HEADER_TOP, COLOR_HEADER_BOTTOM);
        // Accent stripe under header
        graphics.fill(x, y + headerHeight, x + width, y + headerHeight + 1, COLOR_ACCENT);

        drawCenteredStringSafe(graphics, font, title,
                x + width / 2, y + Math.max(2, Math.round(8f * scale)), COLOR_TEXT);

        drawBorder(graphics, x, y, width, height, COLOR_ACCENT);
    }

    public static void drawDivider(GuiGraphics graphics, int x, int y, int width) {
        graphics.fill(x, y, x + width, y + 1, COLOR_DIVIDER);
    }

    public static void drawVerticalDivider(GuiGraphics graphics, int x, int y, int height) {
        graphics.fill(x, y, x + 1, y + height, COLOR_DIVIDER);
    }

    /**
     * Draws the label uppercased, using the default locale, then a rule 10 pixels below y. The
     * rule is an accent tick over the first 14 pixels, a one-pixel gap at x+14, and the divider
     * color from x+15 to the right end.
     */
    public static void drawSectionHeader(GuiGraphics graphics, net.minecraft.client.gui.Font font,
                                         String text, int x, int y, int width) {
        graphics.drawString(font, net.minecraft.network.chat.Component.literal(text.toUpperCase()),
                x, y, COLOR_TEXT_MUTED, false);
        // Accent tick at the left edge of the rule
        graphics.fill(x, y + 10, x + 14, y + 11, COLOR_ACCENT);
        graphics.fill(x + 15, y + 10, x + width, y + 11, COLOR_DIVIDER);
    }

    public static void drawSidebarItem(GuiGraphics graphics, net.minecraft.client.gui.Font font,
                                       int x, int y, int width, int height,
                                       net.minecraft.network.chat.Component label,
                                       boolean selected, boolean hovered) {
        drawSidebarItem(graphics, font, x, y, width, height, label, selected, hovered, 1.0f);
    }

    /**
     * A selected row gets a fill and a left accent bar round(2 times scale) wide, at least 1. A
     * hovered but unselected row gets a different fill, and selection wins when both flags are
     * set. Text is indented round(10 times scale), at least 3, and vertically centered assuming
     * 8-pixel glyphs, so a 20-pixel row puts the text top at y+6.
     */
    public static void drawSidebarItem(GuiGraphics graphics, net.minecraft.client.gui.Font font,
                                       int x, int y, int width, int height,
                                       net.minecraft.network.chat.Component label,
                                       boolean selected, boolean hovered, float scale) {
        int accentBarWidth = Math.max(1, Math.round(2f * scale));
        if (selected) {
            graphics.fill(x, y, x + width, y + height, COLOR_SIDEBAR_SELECTED);
            graphics.fill(x, y, x + accentBarWidth, y + height, COLOR_ACCENT);
        } else if (hovered) {
            graphics.fill(x, y, x + width, y + height, 0xFF202020);
        }
        int textColor = selected ? COLOR_TEXT : COLOR_TEXT_MUTED;
        int textPadding = Math.max(3, Math.round(10f * scale));
        graphics.drawString(font, label, x + textPadding, y + (height - 8) / 2, textColor, false);
    }

    /**
     * Clamps the ordinal to the last index, so each of the first three tiers has its own color.
     * For ordinal 4, min(4, 2) picks index 2.
     */
    public static int getTierColor(FactionTier tier) {
        return TIER_COLORS[Math.min(tier.ordinal(), TIER_COLORS.length - 1)];
    }

    public static int drawTierBadge(GuiGraphics graphics, net.minecraft.client.gui.Font font,
                                    FactionTier tier, int x, int y) {
        return drawTierBadge(graphics, font, tier, x, y, 1.0f);
    }

    /**
     * Badge width is the enum name's text width plus round(5 times scale) padding on each side, at
     * least 2. Height is round(11 times scale), at least 9. The fill keeps the tier color's RGB
     * but forces alpha to 0x33, a faint tint under the full-color border and label. The returned
     * width lets callers place the next element after the badge; at scale 1.0 a 30-pixel label
     * yields 40.
     */
    public static int drawTierBadge(GuiGraphics graphics, net.minecraft.client.gui.Font font,
                                    FactionTier tier, int x, int y, float scale) {
        String label = tier.name();
        int textWidth = font.width(label);
        int paddingX = Math.max(2, Math.round(5f * scale));
        int badgeWidth = textWidth + paddingX * 2;
        int badgeHeight = Math.max(9, Math.round(11f * scale));
        int color = getTierColor(tier);

        graphics.fill(x, y, x + badgeWidth, y + badgeHeight, 0x33000000 | (color & 0x00FFFFFF));
        drawBorder(graphics, x, y, badgeWidth, badgeHeight, color);
        graphics.drawString(font, net.minecraft.network.chat.Component.literal(label),
                x + paddingX, y + Math.max(1, Math.round(2f * scale)), color, false);
        return badgeWidth;
    }

    public static void drawStatChip(GuiGraphics graphics, net.minecraft.client.gui.Font font,
                                    net.minecraft.network.chat.Component label, int x, int y, int width) {
        drawStatChip(graphics, font, label, x, y, width, 1.0f);
    }

    /**
     * Height is round(14 times scale), at least 10, and the label inset is round(3 times scale),
     * at least 1. At scale 0.5 that gives height 7 raised to 10, and an inset of 2.
     */
    public static void drawStatChip(GuiGraphics graphics, net.minecraft.client.gui.Font font,
                                    net.minecraft.network.chat.Component label, int x, int y, int width, float scale) {
        int chipHeight = Math.max(10, Math.round(14f * scale));
        graphics.fill(x, y, x + width, y + chipHeight, COLOR_SIDEBAR_SELECTED);
        drawBorder(graphics, x, y, width, chipHeight, COLOR_DIVIDER);
        drawCenteredStringSafe(graphics, font, label, x + width / 2, y + Math.max(1, Math.round(3f * scale)), COLOR_TEXT);
    }

    /**
     * Centers the message across the given width with y as the text top, in the faint color.
     * drawFooterHint renders the same way.
     */
    public static void drawEmptyState(GuiGraphics graphics, net.minecraft.client.gui.Font font,
                                      int x, int y, int width, String message) {
        drawCenteredStringSafe(graphics, font, message, x + width / 2, y, COLOR_TEXT_FAINT);
    }

    public static void drawFooterHint(GuiGraphics graphics, net.minecraft.client.gui.Font font,
                                      int x, int y, int width, String message) {
        drawCenteredStringSafe(graphics, font, message, x + width / 2, y, COLOR_TEXT_FAINT);
    }
}
