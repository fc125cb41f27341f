// Stand-in for Sable's SubLevelContainer: the sub-levels (ships) of one level by id, and the observers told of their removal.
package dev.ryanhcode.sable.api.sublevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.server.level.ServerLevel;

public abstract class SubLevelContainer {
    private static final Map<ServerLevel, ServerSubLevelContainer> CONTAINERS = new WeakHashMap<>();
    protected final Map<UUID, SubLevel> subLevels = new LinkedHashMap<>();
    private final List<SubLevelObserver> observers = new ArrayList<>();

    /** The container of the level's sub-levels (each server level has one). */
    public static ServerSubLevelContainer getContainer(ServerLevel level) {
        return CONTAINERS.computeIfAbsent(level, ServerSubLevelContainer::new);
    }

    public SubLevel getSubLevel(UUID id) {
        return subLevels.get(id);
    }

    public Collection<SubLevel> getAllSubLevels() {
        return List.copyOf(subLevels.values());
    }

    public void addObserver(SubLevelObserver observer) {
        observers.add(observer);
    }

    /** Takes the sub-level out and tells every observer why. */
    protected void remove(SubLevel subLevel, SubLevelObserver.RemovalReason reason) {
        if (subLevels.remove(subLevel.getUniqueId()) == null) return;
        for (SubLevelObserver observer : List.copyOf(observers)) observer.onSubLevelRemoved(subLevel, reason);
    }
}
