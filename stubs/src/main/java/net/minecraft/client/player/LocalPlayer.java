// Stand-in for the game's LocalPlayer: the client's own player, with its connection, permission level and the messages shown to it.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;
    private final List<Component> shownMessages = new ArrayList<>();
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

    /** Chat and action-bar messages shown to this player, in order. */
    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        shownMessages.add(message);
    }

    public List<Component> getShownMessages() {
        return Collections.unmodifiableList(shownMessages);
    }
}
