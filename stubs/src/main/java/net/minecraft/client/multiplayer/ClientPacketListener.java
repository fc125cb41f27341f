// Stand-in for the game's ClientPacketListener: the client's connection, to the server player it is logged in as, holding the tab list of players.
package net.minecraft.client.multiplayer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    private final ServerPlayer serverPlayer;
    private final Map<UUID, PlayerInfo> playerInfo = new LinkedHashMap<>();

    public ClientPacketListener(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
    }

    /** The server's player at the other end of this connection. */
    public ServerPlayer getServerPlayer() {
        return serverPlayer;
    }

    /** Adds a player to the tab list, as the server's player-info update does. */
    public void addPlayerInfo(PlayerInfo info) {
        playerInfo.put(info.getProfile().getId(), info);
    }

    /** A player added to the tab list, or else one online on the server (the server lists every online player). */
    public PlayerInfo getPlayerInfo(UUID id) {
        PlayerInfo info = playerInfo.get(id);
        ServerPlayer online = serverPlayer.getServer().getPlayerList().getPlayer(id);
        return info != null || online == null ? info : new PlayerInfo(online.getGameProfile());
    }
}
