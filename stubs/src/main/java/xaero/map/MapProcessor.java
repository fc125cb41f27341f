// Stand-in for Xaero's World Map MapProcessor: the viewed world and per-region highlight results, recomputed when a highlighter's region hash changes.
package xaero.map;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import xaero.map.highlight.ChunkHighlighter;
import xaero.map.highlight.HighlighterRegistry;

public class MapProcessor {
    private record RegionKey(ResourceKey<Level> dimension, int regionX, int regionZ) {}

    private record RegionHighlights(int hash, Map<Long, int[]> colors) {}

    private final HighlighterRegistry highlighterRegistry;
    private final MapWorld mapWorld = new MapWorld();
    private final Map<RegionKey, RegionHighlights> regionHighlights = new HashMap<>();

    public MapProcessor(HighlighterRegistry highlighterRegistry) {
        this.highlighterRegistry = highlighterRegistry;
    }

    public MapWorld getMapWorld() {
        return mapWorld;
    }

    // The colours drawn on a chunk (fill, top, right, bottom, left), or null; the first highlighter that highlights it wins.
    public int[] getChunkHighlightColors(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        RegionKey key = new RegionKey(dimension, chunkX >> 5, chunkZ >> 5);
        int hash = regionHash(key);
        RegionHighlights cached = regionHighlights.get(key);
        if (cached == null || cached.hash() != hash) {
            cached = new RegionHighlights(hash, computeRegion(key));
            regionHighlights.put(key, cached);
        }
        int[] colors = cached.colors().get(pack(chunkX, chunkZ));
        return colors == null ? null : colors.clone();
    }

    // Drops every cached region, so the visible ones are recomputed when next drawn.
    public void clearHighlightCache() {
        regionHighlights.clear();
    }

    private int regionHash(RegionKey key) {
        int hash = 1;
        for (ChunkHighlighter highlighter : highlighterRegistry.getHighlighters()) {
            hash = 31 * hash + highlighter.calculateRegionHash(key.dimension(), key.regionX(), key.regionZ());
        }
        return hash;
    }

    private Map<Long, int[]> computeRegion(RegionKey key) {
        Map<Long, int[]> colors = new HashMap<>();
        List<ChunkHighlighter> highlighters = highlighterRegistry.getHighlighters();
        for (ChunkHighlighter highlighter : highlighters) {
            if (!highlighter.regionHasHighlights(key.dimension(), key.regionX(), key.regionZ())) continue;
            for (int dx = 0; dx < 32; dx++) {
                for (int dz = 0; dz < 32; dz++) {
                    int chunkX = (key.regionX() << 5) + dx;
                    int chunkZ = (key.regionZ() << 5) + dz;
                    long packed = pack(chunkX, chunkZ);
                    if (colors.containsKey(packed)) continue;
                    int[] chunkColors = highlighter.getChunkHighlitColor(key.dimension(), chunkX, chunkZ);
                    if (chunkColors != null) colors.put(packed, chunkColors);
                }
            }
        }
        return colors;
    }

    private static long pack(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xffffffffL);
    }
}
