// Stand-in for Xaero's World Map mod class: its registries and map processor, null until the host loads it.
package xaero.map;

import xaero.map.highlight.HighlighterRegistry;
import xaero.map.radar.tracker.system.PlayerTrackerSystemManager;

public class WorldMap {
    public static HighlighterRegistry highlighterRegistry;
    public static PlayerTrackerSystemManager playerTrackerSystemManager;
    public static MapProcessor mapProcessor;

    // Highlighters may be registered until the host calls highlighterRegistry.end().
    public static void load() {
        highlighterRegistry = new HighlighterRegistry();
        playerTrackerSystemManager = new PlayerTrackerSystemManager();
        mapProcessor = new MapProcessor(highlighterRegistry);
    }
}
