// Stand-in for the game's Minecraft: the client singleton holding the player, level, open screen,
// font, window, sound manager and key bindings; logged in to one server player in this JVM.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Font font = new Font();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public final MultiPlayerGameMode gameMode = new MultiPlayerGameMode();
    private final Window window = new Window(480, 270);
    private final SoundManager soundManager = new SoundManager();
    private final List<KeyMapping> keyMappings = new ArrayList<>();

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    /** The key bindings registered through RegisterKeyMappingsEvent. */
    public List<KeyMapping> getKeyMappings() {
        return keyMappings;
    }

    /** The connection of the logged-in player, or null when not in a world. */
    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    /** Replaces the open screen and initialises the new one at the window's GUI size. */
    public void setScreen(Screen screen) {
        // A null screen stays null here, whereas the game opens its title screen when no level is
        // loaded.
        this.screen = screen;
        if (screen != null) {
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** Logs the client in as the server player (before the server places them, so login payloads arrive); null logs out. */
    public void login(ServerPlayer serverPlayer) {
        setScreen(null);
        if (serverPlayer == null) {
            player = null;
            level = null;
            return;
        }
        level = new ClientLevel(serverPlayer.serverLevel());
        player = new LocalPlayer(level, serverPlayer.getGameProfile(), new ClientPacketListener(serverPlayer));
        followServerPlayer();
    }

    /** A press of the key: each registered binding on that key counts a click. */
    public void pressKey(int keyCode) {
        for (KeyMapping mapping : keyMappings) if (mapping.getKeyCode() == keyCode) mapping.click();
    }

    /** One client tick: the world follows the server, block entities tick, the screen ticks, then ClientTickEvent.Post. */
    public void tick() {
        if (player != null) {
            followServerPlayer();
            level.tick();
        }
        if (screen != null) screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** One frame: the HUD (RenderGuiEvent.Post), then the open screen and ScreenEvent.Render.Post; returns what was drawn. */
    public GuiGraphics renderFrame(int mouseX, int mouseY) {
        GuiGraphics graphics = new GuiGraphics();
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
        if (screen != null) {
            screen.render(graphics, mouseX, mouseY, 0.0F);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics));
        }
        return graphics;
    }

    /** The local player stands where the server player does, in the client copy of that level, at the operator level the server reports. */
    private void followServerPlayer() {
        ServerPlayer serverPlayer = player.connection.getServerPlayer();
        if (level.getServerLevel() != serverPlayer.serverLevel()) {
            level = new ClientLevel(serverPlayer.serverLevel());
            player.setLevel(level);
        }
        player.setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        player.setPermissionLevel(serverPlayer.getPermissionLevel());
    }
}
