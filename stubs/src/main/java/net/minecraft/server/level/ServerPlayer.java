// Stand-in for the game's ServerPlayer: a connected player on the server; records what they are sent.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import dev.sisby.switchy.data.SwitchyPlayerData;
import dev.sisby.switchy.duck.SwitchyPlayer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player implements SwitchyPlayer {
    private final MinecraftServer server;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private final List<Component> receivedMessages = new ArrayList<>();
    private final List<CustomPacketPayload> receivedPayloads = new ArrayList<>();
    private int permissionLevel;
    private final SwitchyPlayerData switchyData = new SwitchyPlayerData();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        setPos(0.5, 64, 0.5);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    /** The profile data Switchy's mixin gives every player. */
    @Override
    public SwitchyPlayerData switchy$getPlayerData() {
        return switchyData;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    /** Moves the player, into another level too. */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level != this.level) {
            serverLevel().getEntities().remove(this);
            level.addFreshEntity(this);
        }
        moveTo(x, y, z);
        setRot(yRot, xRot);
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    /** The operator level the server gives this player (0 for none, 4 for the console's). */
    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    /** The source of a command this player runs, at their operator level. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, permissionLevel);
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    @Override
    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    public void sendSystemMessage(Component message) {
        receivedMessages.add(message);
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        // The actionBar flag is ignored here; the game shows such a message above the hotbar
        // instead of in chat.
        receivedMessages.add(message);
    }

    /** Every chat and action-bar message this player was sent, in order. */
    public List<Component> getReceivedMessages() {
        return receivedMessages;
    }

    /** Every payload the server sent this player, in order. */
    public List<CustomPacketPayload> getReceivedPayloads() {
        return receivedPayloads;
    }
}
