/*
 * Hooks the toast renderer into both the HUD and the screen render passes at lowest priority, so
 * the toasts are drawn after other handlers.
 */
package me.lanralio.factionfriction.client;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

@EventBusSubscriber(modid = "factionfriction", value = Dist.CLIENT)
public final class ClientNotificationOverlay {
    private ClientNotificationOverlay() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderGui(RenderGuiEvent.Post event) {
        // While a screen is open, the screen handler below draws the toasts, so this check keeps
        // them from being drawn twice in one frame.
        if (Minecraft.getInstance().screen == null) ClientNotificationManager.render(event.getGuiGraphics());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderScreen(ScreenEvent.Render.Post event) {
        ClientNotificationManager.render(event.getGuiGraphics());
    }
}
