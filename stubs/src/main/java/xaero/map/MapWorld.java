// Stand-in for Xaero's World Map MapWorld: the world being viewed, optionally switched to another dimension.
package xaero.map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class MapWorld {
    private ResourceKey<Level> customDimension;

    // Null shows the player's own dimension.
    public void setCustomDimension(ResourceKey<Level> dimension) {
        this.customDimension = dimension;
    }

    public boolean isUsingCustomDimension() {
        return customDimension != null;
    }
}
