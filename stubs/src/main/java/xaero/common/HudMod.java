// Stand-in for Xaero's Minimap mod class: its highlighters, player trackers and cached chunk highlights.
package xaero.common;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import xaero.common.minimap.highlight.ChunkHighlighter;
import xaero.common.minimap.highlight.HighlighterRegistry;
import xaero.hud.minimap.player.tracker.system.RenderedPlayerTrackerManager;

public class HudMod {
    // Null until the minimap has loaded; the host sets it.
    public static HudMod INSTANCE;

    private record ChunkKey(ResourceKey<Level> dimension, int chunkX, int chunkZ) {}

    private final HighlighterRegistry highlighterRegistry = new HighlighterRegistry();
    private final RenderedPlayerTrackerManager playerTracker = new RenderedPlayerTrackerManager();
    // Computed highlights are kept until a refresh is requested; a null value means "not highlit".
    private final Map<ChunkKey, int[]> highlights = new HashMap<>();

    public HighlighterRegistry getHighlighterRegistry() {
        return highlighterRegistry;
    }

    public RenderedPlayerTrackerManager getPlayerTracker() {
        return playerTracker;
    }

    // The colours drawn on a chunk (fill, top, right, bottom, left), or null; the first highlighter that highlights it wins.
    public int[] getChunkHighlightColors(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        ChunkKey key = new ChunkKey(dimension, chunkX, chunkZ);
        if (!highlights.containsKey(key)) highlights.put(key, compute(key));
        int[] colors = highlights.get(key);
        return colors == null ? null : colors.clone();
    }

    // Marks every cached highlight dirty, so chunks are recomputed when next drawn.
    public void clearHighlightCache() {
        highlights.clear();
    }

    private int[] compute(ChunkKey key) {
        for (ChunkHighlighter highlighter : highlighterRegistry.getHighlighters()) {
            if (!highlighter.regionHasHighlights(key.dimension(), key.chunkX() >> 5, key.chunkZ() >> 5)) continue;
            int[] colors = highlighter.getChunkHighlitColor(key.dimension(), key.chunkX(), key.chunkZ());
            if (colors != null) return colors;
        }
        return null;
    }
}
