// Stand-in for the game's ClientPacketListener: the client's connection, to the server player it is logged in as, with the tab list of players.
package net.minecraft.client.multiplayer;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    private final ServerPlayer serverPlayer;

    public ClientPacketListener(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
    }

    /** The server's player at the other end of this connection. */
    public ServerPlayer getServerPlayer() {
        return serverPlayer;
    }

    /** The tab-list entry of a player online on the server (the server lists every online player), else null. */
    public PlayerInfo getPlayerInfo(UUID id) {
        ServerPlayer online = serverPlayer.getServer().getPlayerList().getPlayer(id);
        // Unlike the game, this builds a new entry on each call.
        return online == null ? null : new PlayerInfo(online.getGameProfile());
    }
}
