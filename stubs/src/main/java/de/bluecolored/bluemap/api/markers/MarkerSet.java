// Stand-in for BlueMap's MarkerSet: a labelled group of markers, by id.
package de.bluecolored.bluemap.api.markers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MarkerSet {
    private final String label;
    private final Map<String, ShapeMarker> markers = new ConcurrentHashMap<>();

    public MarkerSet(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public Map<String, ShapeMarker> getMarkers() {
        return markers;
    }
}
