// Stand-in for Xaero's World Map MapTileSelection: a rectangle of chunks dragged out on the map.
package xaero.map.gui;

public class MapTileSelection {
    private final int startX;
    private final int startZ;
    private final int endX;
    private final int endZ;

    // Chunk coordinates of where the drag started and ended, in either order.
    public MapTileSelection(int startX, int startZ, int endX, int endZ) {
        this.startX = startX;
        this.startZ = startZ;
        this.endX = endX;
        this.endZ = endZ;
    }

    public int getLeft() {
        return Math.min(startX, endX);
    }

    public int getTop() {
        return Math.min(startZ, endZ);
    }

    public int getRight() {
        return Math.max(startX, endX);
    }

    public int getBottom() {
        return Math.max(startZ, endZ);
    }
}
