// Stand-in for Switchy's SwitchyPlayerData: one player's profiles by name and the current one, which can be switched, renamed and deleted.
package dev.sisby.switchy.data;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class SwitchyPlayerData {
    private final Map<String, Profile> profiles = new LinkedHashMap<>();
    private String current;

    public record Profile(String name) {
    }

    /** The current profile's name, or null before the player has switched to any. */
    public String current() {
        return current;
    }

    public Profile newProfile(String name) {
        if (profiles.containsKey(name)) throw new IllegalArgumentException("Profile " + name + " exists");
        Profile profile = new Profile(name);
        profiles.put(name, profile);
        return profile;
    }

    /** Makes the profile current and greets the player. */
    public void switchProfile(Profile profile, ServerPlayer player, Component greeting) {
        if (profiles.get(profile.name()) != profile) throw new IllegalArgumentException("No profile " + profile.name());
        current = profile.name();
        if (greeting != null) player.sendSystemMessage(greeting);
    }

    public void renameProfile(String oldName, String newName) {
        if (!profiles.containsKey(oldName)) throw new IllegalArgumentException("No profile " + oldName);
        if (profiles.containsKey(newName)) throw new IllegalArgumentException("Profile " + newName + " exists");
        profiles.remove(oldName);
        profiles.put(newName, new Profile(newName));
        if (oldName.equals(current)) current = newName;
    }

    /** Deletes a profile other than the current one and returns it; null when there is none such. */
    public Profile deleteProfile(String name) {
        if (name.equals(current)) return null;
        return profiles.remove(name);
    }
}
