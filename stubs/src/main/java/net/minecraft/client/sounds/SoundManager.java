// Stand-in for the game's SoundManager: nothing is heard; the sounds played and stopped are recorded in order.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();
    private final List<SoundInstance> stopped = new ArrayList<>();

    public void play(SoundInstance sound) {
        played.add(sound);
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
