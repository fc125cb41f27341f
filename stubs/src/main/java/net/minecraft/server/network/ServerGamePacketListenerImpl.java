// Stand-in for the game's ServerGamePacketListenerImpl: the server end of a player's connection.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /** Closes the connection: the player leaves the server. */
    public void disconnect(Component reason) {
        // The reason is ignored here; the game sends it to the client.
        player.getServer().getPlayerList().remove(player);
    }
}
