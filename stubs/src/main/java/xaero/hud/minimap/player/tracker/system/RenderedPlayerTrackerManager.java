// Stand-in for Xaero's Minimap player tracker manager: the registered trackers and the players they report.
package xaero.hud.minimap.player.tracker.system;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class RenderedPlayerTrackerManager {
    public record TrackedPlayer(String tracker, UUID id, double x, double y, double z, ResourceKey<Level> dimension) {}

    private final Map<String, IRenderedPlayerTracker<?>> trackers = new LinkedHashMap<>();

    public void register(String id, IRenderedPlayerTracker<?> tracker) {
        if (trackers.containsKey(id)) throw new IllegalArgumentException("Player tracker already registered: " + id);
        trackers.put(id, tracker);
    }

    // Every player the registered trackers report, as the minimap draws them.
    public List<TrackedPlayer> getTrackedPlayers() {
        List<TrackedPlayer> players = new ArrayList<>();
        trackers.forEach((id, tracker) -> collect(id, tracker, players));
        return players;
    }

    private static <P> void collect(String id, IRenderedPlayerTracker<P> tracker, List<TrackedPlayer> out) {
        ITrackedPlayerReader<P> reader = tracker.getReader();
        Iterator<P> iterator = tracker.getTrackedPlayerIterator();
        while (iterator.hasNext()) {
            P player = iterator.next();
            out.add(new TrackedPlayer(id, reader.getId(player), reader.getX(player), reader.getY(player),
                    reader.getZ(player), reader.getDimension(player)));
        }
    }
}
