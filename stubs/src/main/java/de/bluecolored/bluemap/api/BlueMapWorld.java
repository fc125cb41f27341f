// Stand-in for BlueMap's BlueMapWorld: one rendered world and its maps.
package de.bluecolored.bluemap.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class BlueMapWorld {
    private final String id;
    private final List<BlueMapMap> maps = new ArrayList<>();

    public BlueMapWorld(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * BlueMap's BlueMapWorld cannot add maps; this method exists only here.
     */
    public BlueMapMap addMap(String mapId) {
        BlueMapMap map = new BlueMapMap(mapId);
        maps.add(map);
        return map;
    }

    public Collection<BlueMapMap> getMaps() {
        return Collections.unmodifiableList(maps);
    }
}
