// Stand-in for the game's DimensionDataStorage: named SavedData, loaded from and saved to the world's files.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() { };
    private final Map<String, SavedData> cache = new HashMap<>();
    /** The world's data files by name, as tags; kept by the caller so a restarted server reads them. */
    private final Map<String, CompoundTag> files;

    public DimensionDataStorage(Map<String, CompoundTag> files) {
        this.files = files;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            CompoundTag file = files.get(name);
            data = file != null ? factory.deserializer().apply(file.getCompound("data"), REGISTRIES) : factory.constructor().get();
            cache.put(name, data);
        }
        return (T) data;
    }

    /** Writes every dirty data to its file. */
    public void save() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            if (!entry.getValue().isDirty()) continue;
            CompoundTag file = new CompoundTag();
            file.put("data", entry.getValue().save(new CompoundTag(), REGISTRIES));
            files.put(entry.getKey(), file);
            entry.getValue().setDirty(false);
        }
    }
}
