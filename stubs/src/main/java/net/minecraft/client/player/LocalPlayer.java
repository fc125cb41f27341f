// Stand-in for the game's LocalPlayer: the client's own player, with its connection and permission level.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;
    private int permissionLevel;

    public LocalPlayer(ClientLevel level, GameProfile gameProfile, ClientPacketListener connection) {
        super(level, gameProfile);
        this.connection = connection;
    }

    /** Set from what the server reports for this player. */
    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    @Override
    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }
}
