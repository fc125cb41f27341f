// Stand-in for BlueMap's BlueMapAPI: the running web map's worlds, available once the host enables it.
package de.bluecolored.bluemap.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class BlueMapAPI {
    private static BlueMapAPI instance;
    private static final List<Consumer<BlueMapAPI>> ENABLE_LISTENERS = new ArrayList<>();

    private final Map<ResourceKey<Level>, BlueMapWorld> worlds = new HashMap<>();

    public static Optional<BlueMapAPI> getInstance() {
        return Optional.ofNullable(instance);
    }

    // A listener added while the API is enabled is called at once, and again on every later enable.
    public static void onEnable(Consumer<BlueMapAPI> listener) {
        ENABLE_LISTENERS.add(listener);
        if (instance != null) listener.accept(instance);
    }

    public static void enable(BlueMapAPI api) {
        instance = api;
        for (Consumer<BlueMapAPI> listener : List.copyOf(ENABLE_LISTENERS)) listener.accept(api);
    }

    public static void disable() {
        instance = null;
    }

    // Adds the map world that renders the given dimension.
    public BlueMapWorld addWorld(ResourceKey<Level> dimension) {
        BlueMapWorld world = new BlueMapWorld(dimension.location().toString());
        worlds.put(dimension, world);
        return world;
    }

    // The map world of a game level, looked up by the level's dimension.
    public Optional<BlueMapWorld> getWorld(Object world) {
        if (world instanceof Level level) return Optional.ofNullable(worlds.get(level.dimension()));
        return Optional.empty();
    }
}
