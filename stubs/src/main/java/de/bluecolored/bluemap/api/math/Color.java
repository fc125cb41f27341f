// Stand-in for BlueMap's Color: red, green, blue (0-255) and alpha (0-1).
package de.bluecolored.bluemap.api.math;

public class Color {
    private final int red;
    private final int green;
    private final int blue;
    private final float alpha;

    public Color(int red, int green, int blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }

    public float getAlpha() {
        return alpha;
    }
}
