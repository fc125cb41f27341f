// Stand-in for JourneyMap's Overlay: what every map overlay carries (owner mod, dimension, title, label).
package journeymap.api.v2.client.display;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Keeps only these four properties; JourneyMap's Overlay also holds zoom range, display order and
 * text properties.
 */
public abstract class Overlay {
    private final String modId;
    private ResourceKey<Level> dimension;
    private String title;
    private String label;

    protected Overlay(String modId, ResourceKey<Level> dimension) {
        this.modId = modId;
        this.dimension = dimension;
    }

    public abstract DisplayType getDisplayType();

    public String getModId() {
        return modId;
    }

    public ResourceKey<Level> getDimension() {
        return dimension;
    }

    public Overlay setDimension(ResourceKey<Level> dimension) {
        this.dimension = dimension;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public Overlay setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getLabel() {
        return label;
    }

    public Overlay setLabel(String label) {
        this.label = label;
        return this;
    }
}
