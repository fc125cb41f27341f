// Stand-in for the game's Scoreboard: named teams and which player is in which.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Team and membership changes here call no change hooks, while the game's Scoreboard has hooks on
 * team add and remove that the server scoreboard uses to sync clients.
 */
public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public PlayerTeam getPlayerTeam(String name) {
        return teams.get(name);
    }

    public PlayerTeam addPlayerTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        PlayerTeam team = new PlayerTeam(this, name);
        teams.put(name, team);
        return team;
    }

    public void removePlayerTeam(PlayerTeam team) {
        teams.remove(team.getName());
        for (String player : team.getPlayers()) teamsByPlayer.remove(player);
        team.getPlayers().clear();
    }

    public Collection<PlayerTeam> getPlayerTeams() {
        return teams.values();
    }

    public PlayerTeam getPlayersTeam(String playerName) {
        return teamsByPlayer.get(playerName);
    }

    /** Moves the player into the team, out of any team they were in. */
    public boolean addPlayerToTeam(String playerName, PlayerTeam team) {
        PlayerTeam previous = getPlayersTeam(playerName);
        if (previous != null) removePlayerFromTeam(playerName, previous);
        teamsByPlayer.put(playerName, team);
        return team.getPlayers().add(playerName);
    }

    public void removePlayerFromTeam(String playerName, PlayerTeam team) {
        if (getPlayersTeam(playerName) != team) throw new IllegalStateException("Player is either on another team or not on any team. Cannot remove from team '" + team.getName() + "'.");
        teamsByPlayer.remove(playerName);
        team.getPlayers().remove(playerName);
    }
}
