// Stand-in for JourneyMap's ShapeProperties: fill colour (0xRRGGBB) and the fill and stroke opacities (0-1); the stroke colour and width only matter to drawing.
package journeymap.api.v2.client.model;

public class ShapeProperties {
    private int fillColor;
    private float fillOpacity;
    private float strokeOpacity;

    public int getFillColor() {
        return fillColor;
    }

    public ShapeProperties setFillColor(int fillColor) {
        this.fillColor = fillColor;
        return this;
    }

    public ShapeProperties setStrokeColor(int strokeColor) {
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

    public ShapeProperties setStrokeWidth(float strokeWidth) {
        return this;
    }
}
