package me.lanralio.factionfriction.compat.xaero;

import xaero.common.HudMod;

/**
 * Makes Xaero's Minimap redraw its claim highlights after the claim data changed.
 */
public final class XaeroMinimapRefreshHelper {
    private XaeroMinimapRefreshHelper() {}

    public static void forceRefresh() {
        if (HudMod.INSTANCE != null) HudMod.INSTANCE.clearHighlightCache();
    }
}
