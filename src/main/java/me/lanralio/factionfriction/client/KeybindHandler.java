/*
 * Registers the faction UI key, K by default, on the mod event bus and turns its presses into
 * opening the main faction screen. onClientTick is not an event handler itself; ClientSetup calls
 * it on every client tick.
 */
package me.lanralio.factionfriction.client;

import com.mojang.blaze3d.platform.InputConstants;

import me.lanralio.factionfriction.client.screen.MainFactionScreen;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

@EventBusSubscriber(modid = "factionfriction", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public class KeybindHandler {

    public static final KeyMapping OPEN_FACTION_UI = new KeyMapping(
            "key.factionfriction.open_ui",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_K,
            "key.categories.factionfriction"
    );

    @SubscribeEvent
    public static void onRegisterKeybinds(RegisterKeyMappingsEvent event) {
        event.register(OPEN_FACTION_UI);
    }

    public static void onClientTick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.screen == null) {
            // Consumes every press queued since the last check, but only when the player is in a
            // world with no screen open.
            while (OPEN_FACTION_UI.consumeClick()) {
                mc.setScreen(new MainFactionScreen());
            }
        }
    }
}
