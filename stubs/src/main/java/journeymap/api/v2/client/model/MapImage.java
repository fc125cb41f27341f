// Stand-in for JourneyMap's MapImage: a region of a texture drawn as an icon, with its display size and anchor.
package journeymap.api.v2.client.model;

import net.minecraft.resources.ResourceLocation;

public class MapImage {
    private final ResourceLocation imageLocation;
    private final int textureX;
    private final int textureY;
    private final int width;
    private final int height;
    private final int color;
    private final float opacity;
    private double displayWidth;
    private double displayHeight;
    private double anchorX;
    private double anchorY;
    private boolean blur = true;

    // Width and height are the size of the texture region; the display size starts the same.
    public MapImage(ResourceLocation imageLocation, int textureX, int textureY, int width, int height, int color, float opacity) {
        this.imageLocation = imageLocation;
        this.textureX = textureX;
        this.textureY = textureY;
        this.width = width;
        this.height = height;
        this.color = color;
        this.opacity = opacity;
        this.displayWidth = width;
        this.displayHeight = height;
    }

    public MapImage setDisplayWidth(double displayWidth) {
        this.displayWidth = displayWidth;
        return this;
    }

    public MapImage setDisplayHeight(double displayHeight) {
        this.displayHeight = displayHeight;
        return this;
    }

    // Anchors the image at its centre, for the current display size.
    public MapImage centerAnchors() {
        this.anchorX = displayWidth / 2;
        this.anchorY = displayHeight / 2;
        return this;
    }

    public MapImage setBlur(boolean blur) {
        this.blur = blur;
        return this;
    }

    public ResourceLocation getImageLocation() {
        return imageLocation;
    }

    public int getTextureX() {
        return textureX;
    }

    public int getTextureY() {
        return textureY;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getColor() {
        return color;
    }

    public float getOpacity() {
        return opacity;
    }

    public double getDisplayWidth() {
        return displayWidth;
    }

    public double getDisplayHeight() {
        return displayHeight;
    }

    public double getAnchorX() {
        return anchorX;
    }

    public double getAnchorY() {
        return anchorY;
    }

    public boolean isBlur() {
        return blur;
    }
}
