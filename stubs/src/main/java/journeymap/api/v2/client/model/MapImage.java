// Stand-in for JourneyMap's MapImage: a region of a texture drawn as an icon; only drawing reads its size and anchor.
package journeymap.api.v2.client.model;

import net.minecraft.resources.ResourceLocation;

public class MapImage {
    public MapImage(ResourceLocation imageLocation, int textureX, int textureY, int width, int height, int color, float opacity) {
    }

    /**
     * Size is ignored here, whereas JourneyMap stores it.
     */
    public MapImage setDisplayWidth(double displayWidth) {
        return this;
    }

    public MapImage setDisplayHeight(double displayHeight) {
        return this;
    }

    public MapImage centerAnchors() {
        return this;
    }

    public MapImage setBlur(boolean blur) {
        return this;
    }
}
