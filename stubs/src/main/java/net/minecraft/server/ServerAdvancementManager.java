// Stand-in for the game's ServerAdvancementManager: advancements read from data/<namespace>/advancement/<path>.json on the class path.
package net.minecraft.server;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> loaded = new HashMap<>();

    /** The advancement, or null when no data file defines it. */
    public AdvancementHolder get(ResourceLocation id) {
        return loaded.computeIfAbsent(id, ServerAdvancementManager::read);
    }

    private static AdvancementHolder read(ResourceLocation id) {
        String path = "data/" + id.getNamespace() + "/advancement/" + id.getPath() + ".json";
        try (InputStream in = ServerAdvancementManager.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return null;
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            return new AdvancementHolder(id, Set.copyOf(json.getAsJsonObject("criteria").keySet()));
        } catch (Exception e) {
            throw new IllegalStateException("Couldn't load advancement " + id, e);
        }
    }
}
