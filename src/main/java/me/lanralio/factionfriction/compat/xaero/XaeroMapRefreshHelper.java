package me.lanralio.factionfriction.compat.xaero;

import xaero.map.MapProcessor;
import xaero.map.WorldMap;

/**
 * Makes Xaero's World Map recompute the claim highlights of the regions it shows, after the claim
 * data changed.
 */
public final class XaeroMapRefreshHelper {
    private XaeroMapRefreshHelper() {}

    public static void forceRefreshVisibleRegions() {
        MapProcessor processor = WorldMap.mapProcessor;
        if (processor != null) processor.clearHighlightCache();
    }
}
