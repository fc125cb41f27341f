// Stand-in for Xaero's World Map PlayerTrackerSystemManager: the registered tracker systems and the players they report.
package xaero.map.radar.tracker.system;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class PlayerTrackerSystemManager {
    public record TrackedPlayer(String system, UUID id, double x, double y, double z, ResourceKey<Level> dimension) {}

    private final Map<String, IPlayerTrackerSystem<?>> systems = new LinkedHashMap<>();

    public void register(String id, IPlayerTrackerSystem<?> system) {
        if (systems.containsKey(id)) throw new IllegalArgumentException("Player tracker system already registered: " + id);
        systems.put(id, system);
    }

    // Every player the registered systems track, as the map draws them.
    public List<TrackedPlayer> getTrackedPlayers() {
        List<TrackedPlayer> players = new ArrayList<>();
        systems.forEach((id, system) -> collect(id, system, players));
        return players;
    }

    private static <P> void collect(String id, IPlayerTrackerSystem<P> system, List<TrackedPlayer> out) {
        ITrackedPlayerReader<P> reader = system.getReader();
        Iterator<P> iterator = system.getTrackedPlayerIterator();
        while (iterator.hasNext()) {
            P player = iterator.next();
            out.add(new TrackedPlayer(id, reader.getId(player), reader.getX(player), reader.getY(player),
                    reader.getZ(player), reader.getDimension(player)));
        }
    }
}
