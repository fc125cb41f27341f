// Stand-in for the game's SoundManager: nothing is heard; the sounds played and stopped are recorded in order.
package net.minecraft.client.sounds;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;

public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();
    private final List<SoundInstance> stopped = new ArrayList<>();

    /** As in the game, an event that assets/<namespace>/sounds.json does not define, or whose files are missing, is not played. */
    public void play(SoundInstance sound) {
        if (defined(sound.getLocation())) played.add(sound);
    }

    private static boolean defined(ResourceLocation event) {
        ClassLoader loader = SoundManager.class.getClassLoader();
        // Only the first sounds.json for the namespace on the class path is read, whereas the game
        // merges that file from every resource pack.
        try (InputStream in = loader.getResourceAsStream("assets/" + event.getNamespace() + "/sounds.json")) {
            if (in == null) return false;
            JsonObject entry = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject(event.getPath());
            if (entry == null || entry.getAsJsonArray("sounds").isEmpty()) return false;
            for (JsonElement file : entry.getAsJsonArray("sounds")) {
                // Every entry is taken as a sound file, though the game also allows an entry of
                // type event that points at another sound event.
                ResourceLocation id = ResourceLocation.parse(file.isJsonObject() ? file.getAsJsonObject().get("name").getAsString() : file.getAsString());
                if (loader.getResource("assets/" + id.getNamespace() + "/sounds/" + id.getPath() + ".ogg") == null) return false;
            }
            return true;
        } catch (Exception e) {
            // Unreadable JSON throws here, where the game logs the broken list and goes on.
            throw new IllegalStateException("Couldn't read the sounds of " + event.getNamespace(), e);
        }
    }

    public void stop(SoundInstance sound) {
        stopped.add(sound);
    }

    public List<SoundInstance> getPlayed() {
        return Collections.unmodifiableList(played);
    }

    public List<SoundInstance> getStopped() {
        return Collections.unmodifiableList(stopped);
    }

    public void clearRecorded() {
        played.clear();
        stopped.clear();
    }
}
