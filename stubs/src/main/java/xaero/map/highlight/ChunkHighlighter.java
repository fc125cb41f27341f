// Stand-in for Xaero's World Map ChunkHighlighter: a source of per-chunk highlight colours (0xRRGGBBAA).
package xaero.map.highlight;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public abstract class ChunkHighlighter {
    // Fill, then the top, right, bottom and left edges.
    protected final int[] resultStore = new int[5];

    // Whether a highlight covers undiscovered chunks is the map's concern; the host draws none.
    protected ChunkHighlighter(boolean coveringOutsideDiscovered) {
    }

    public abstract boolean regionHasHighlights(ResourceKey<Level> dimension, int regionX, int regionZ);

    public abstract boolean chunkIsHighlit(ResourceKey<Level> dimension, int chunkX, int chunkZ);

    protected abstract int[] getColors(ResourceKey<Level> dimension, int chunkX, int chunkZ);

    public abstract int calculateRegionHash(ResourceKey<Level> dimension, int regionX, int regionZ);

    public abstract Component getChunkHighlightSubtleTooltip(ResourceKey<Level> dimension, int chunkX, int chunkZ);

    public abstract Component getChunkHighlightBluntTooltip(ResourceKey<Level> dimension, int chunkX, int chunkZ);

    public abstract void addMinimapBlockHighlightTooltips(List<Component> list, ResourceKey<Level> dimension, int blockX, int blockZ, int width);

    // The colours to draw for a chunk, or null when it is not highlit; a copy, since getColors may reuse its array.
    public int[] getChunkHighlitColor(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        if (!chunkIsHighlit(dimension, chunkX, chunkZ)) return null;
        int[] colors = getColors(dimension, chunkX, chunkZ);
        return colors == null ? null : colors.clone();
    }
}
