// Stand-in for the profile mod Switchy's player duck interface: a player's profile data (Switchy's mixin adds it to every player).
package dev.sisby.switchy.duck;

import dev.sisby.switchy.data.SwitchyPlayerData;

public interface SwitchyPlayer {
    SwitchyPlayerData switchy$getPlayerData();
}
