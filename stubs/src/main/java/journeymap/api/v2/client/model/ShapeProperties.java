// Stand-in for JourneyMap's ShapeProperties: fill and stroke colours (0xRRGGBB), opacities (0-1) and stroke width.
package journeymap.api.v2.client.model;

public class ShapeProperties {
    private int fillColor;
    private int strokeColor;
    private float fillOpacity;
    private float strokeOpacity;
    private float strokeWidth;

    public int getFillColor() {
        return fillColor;
    }

    public ShapeProperties setFillColor(int fillColor) {
        this.fillColor = fillColor;
        return this;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public ShapeProperties setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        return this;
    }

    public float getFillOpacity() {
        return fillOpacity;
    }

    public ShapeProperties setFillOpacity(float fillOpacity) {
        this.fillOpacity = fillOpacity;
        return this;
    }

    public float getStrokeOpacity() {
        return strokeOpacity;
    }

    public ShapeProperties setStrokeOpacity(float strokeOpacity) {
        this.strokeOpacity = strokeOpacity;
        return this;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public ShapeProperties setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        return this;
    }
}
