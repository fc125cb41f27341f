// Stand-in for the game's PlayerTeam: a scoreboard team with its members, chat prefix and colour.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * Colour starts null here, unlike the game's PlayerTeam, which starts it at ChatFormatting.RESET.
 */
public class PlayerTeam {
    private final Scoreboard scoreboard;
    private final String name;
    private final Collection<String> players = new LinkedHashSet<>();
    private Component playerPrefix = Component.empty();
    private ChatFormatting color;

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public String getName() {
        return name;
    }

    public Collection<String> getPlayers() {
        return players;
    }

    public Component getPlayerPrefix() {
        return playerPrefix;
    }

    public void setPlayerPrefix(Component prefix) {
        this.playerPrefix = prefix == null ? Component.empty() : prefix;
    }

    public ChatFormatting getColor() {
        return color;
    }

    public void setColor(ChatFormatting color) {
        this.color = color;
    }
}
