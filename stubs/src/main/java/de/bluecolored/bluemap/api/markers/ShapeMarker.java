// Stand-in for BlueMap's ShapeMarker: a flat shape at a height, with line and fill colours and an HTML detail.
package de.bluecolored.bluemap.api.markers;

import de.bluecolored.bluemap.api.math.Color;
import de.bluecolored.bluemap.api.math.Shape;

public class ShapeMarker {
    private final String label;
    private final Shape shape;
    private Color lineColor;
    private Color fillColor;
    private String detail;

    public ShapeMarker(String label, Shape shape, float shapeY) {
        // shapeY is dropped here, unlike BlueMap's ShapeMarker, which keeps it.
        this.label = label;
        this.shape = shape;
        this.detail = label;
    }

    public String getLabel() {
        return label;
    }

    public Shape getShape() {
        return shape;
    }

    public Color getLineColor() {
        return lineColor;
    }

    public void setLineColor(Color lineColor) {
        this.lineColor = lineColor;
    }

    public Color getFillColor() {
        return fillColor;
    }

    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }

    /** Drawing only: whether terrain hides the marker. */
    public void setDepthTestEnabled(boolean depthTestEnabled) {
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
