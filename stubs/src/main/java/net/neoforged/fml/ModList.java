// Stand-in for FML's ModList: which mods are loaded, as the host is told.
package net.neoforged.fml;

import java.util.HashSet;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = new HashSet<>();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** Tells the list whether a mod is present (the loader marks each mod it loads). */
    public void setLoaded(String modId, boolean present) {
        if (present) loaded.add(modId);
        else loaded.remove(modId);
    }
}
