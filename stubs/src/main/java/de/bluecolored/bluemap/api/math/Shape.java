// Stand-in for BlueMap's Shape: a polygon given by its (x, z) corner points.
package de.bluecolored.bluemap.api.math;

public class Shape {
    private final double[][] points;

    private Shape(double[][] points) {
        this.points = points;
    }

    // The rectangle between two opposite corners.
    public static Shape createRect(double x1, double z1, double x2, double z2) {
        return new Shape(new double[][] {{x1, z1}, {x2, z1}, {x2, z2}, {x1, z2}});
    }

    // The i-th corner as {x, z}.
    public double[] getPoint(int i) {
        return points[i].clone();
    }
}
