/*
 * Gives each test a fresh server with the mod loaded and the client logged out, and lets tests act
 * as players and read back what those players were sent. join places a server-side player whose
 * UUID is derived from the name. joinWithClient also logs the client in as that player before
 * placing them, so screens and HUD run as that player. tick advances server and client together,
 * and the static helpers read notification texts, translated strings and labelled widgets.
 */
package me.lanralio.factionfriction;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import me.lanralio.factionfriction.network.PacketNotification;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModLoader;

/** Boots the mod once per JVM through the stand-in loader and gives each test a new world. */
public final class TestHost {
    /**
     * Each host owns its own server, so factions, players and claims from one test never reach the
     * next.
     */
    public final MinecraftServer server;

    public TestHost() {
        ModLoader.load();
        // The client starts with no player; a test that needs the client acting as someone must go
        // through joinWithClient or a later login.
        Minecraft.getInstance().login(null);
        server = new MinecraftServer(new HashMap<>());
    }

    public ServerPlayer join(String name) {
        ServerPlayer player = player(name);
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /** The player joins with the client logged in as them. */
    public ServerPlayer joinWithClient(String name) {
        ServerPlayer player = player(name);
        // Login comes before placement, so the client already is this player when the server
        // places them; WarTest.reconnect uses the same order.
        Minecraft.getInstance().login(player);
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    private ServerPlayer player(String name) {
        // A name-based UUID (java.util.UUID type 3) is fixed by the name alone, so WarTest.id can
        // find the same player's id before or after they join.
        UUID id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        return new ServerPlayer(server, server.overworld(), new GameProfile(id, name));
    }

    public void command(ServerPlayer player, String command) {
        // A null player runs the command from the server's own source, as MixinProtectionTest does
        // when it creates factions.
        server.getCommands().performPrefixedCommand(player == null ? server.createCommandSourceStack() : player.createCommandSourceStack(), command);
    }

    public void tick(int ticks) {
        // Each step advances the server once and then the client once; at the usual 20 ticks per
        // second, tick(40) is two game seconds.
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
            Minecraft.getInstance().tick();
        }
    }

    /** The texts of the notification toasts the player was sent, in order. */
    public static List<String> notifications(ServerPlayer player) {
        List<String> texts = new ArrayList<>();
        for (CustomPacketPayload payload : player.getReceivedPayloads()) {
            if (!(payload instanceof PacketNotification notification)) continue;
            // The payload is re-encoded and its first string read back, capped at 1024 characters,
            // so the result is whatever string the codec writes first.
            FriendlyByteBuf buf = new FriendlyByteBuf();
            PacketNotification.STREAM_CODEC.encode(buf, notification);
            texts.add(buf.readUtf(1024));
        }
        return texts;
    }

    public static String text(String key, Object... args) {
        // Resolving the key with its arguments gives the text a player sees, so tests compare
        // against translations rather than literal wording.
        return Component.translatable(key, args).getString();
    }

    /** The open screen's widget showing the text, as a player finds it. */
    public static AbstractWidget widget(Screen screen, String text) {
        for (var child : screen.children()) {
            // Only AbstractWidget children are checked, by exact text, and the first match in
            // child order is returned.
            if (child instanceof AbstractWidget widget && widget.getMessage().getString().equals(text)) return widget;
        }
        // Failing here names the missing label and the screen, which shows at once which screen
        // was open when a press or type went wrong.
        throw new AssertionError("No widget '" + text + "' on " + screen.getClass().getSimpleName());
    }
}
