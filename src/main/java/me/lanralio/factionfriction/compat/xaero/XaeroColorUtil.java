package me.lanralio.factionfriction.compat.xaero;

/**
 * Converts a faction's 0xRRGGBB colour into the 0xRRGGBBAA form Xaero's highlighters take.
 */
public final class XaeroColorUtil {
    private XaeroColorUtil() {}

    public static int toXaeroColor(int rgb, int percent) {
        int alpha = Math.max(0, Math.min(100, percent)) * 255 / 100;
        return ((rgb & 0xFFFFFF) << 8) | alpha;
    }
}
