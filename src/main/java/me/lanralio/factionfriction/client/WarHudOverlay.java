/*
 * Draws a centred war status panel at the top of the HUD whenever ClientWarHudData reports an
 * active war. The panel shows one title chosen from the war flags, the target block coordinates,
 * and a progress bar of time left against the maximum time. Every value comes from
 * ClientWarHudData's static fields, so the panel shows whatever the last update set.
 */
package me.lanralio.factionfriction.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "factionfriction", value = Dist.CLIENT)
public class WarHudOverlay {

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (!ClientWarHudData.isActive) return;

        Minecraft mc = Minecraft.getInstance();
        GuiGraphics graphics = event.getGuiGraphics();
        int width = mc.getWindow().getGuiScaledWidth();

        int panelWidth = 200;
        int panelHeight = 40;
        // Centres the 200-wide panel; e.g. a 427-wide screen gives x = 113.
        int x = (width - panelWidth) / 2;
        int y = 10;

        int bgColor = 0xD9000000;
        int borderColor = 0xFF55FF55;

        graphics.fill(x, y, x + panelWidth, y + panelHeight, bgColor);
        // Four 1-pixel fills form the green border: top, bottom, left and right.
        graphics.fill(x, y, x + panelWidth, y + 1, borderColor);
        graphics.fill(x, y + panelHeight - 1, x + panelWidth, y + panelHeight, borderColor);
        graphics.fill(x, y, x + 1, y + panelHeight, borderColor);
        graphics.fill(x + panelWidth - 1, y, x + panelWidth, y + panelHeight, borderColor);

        String title;
        int titleColor;
        // Flags are checked in a fixed priority: surrender, prep, raid, pause, capture, defence,
        // and otherwise the plain attack message. A later flag never shows while an earlier one is
        // set.
        if (ClientWarHudData.isSurrendering) {
            // The side flag picks between the local side surrendering, shown in red, and the enemy
            // surrendering, shown in green.
            if (ClientWarHudData.isSurrenderingSide) {
                // The § codes colour and bold the label, and §r resets the style before the time.
                title = "§c§lSURRENDERING: §r" + formatTime(ClientWarHudData.timeLeft);
                titleColor = 0xFFFF5555;
            } else {
                title = "§a§lENEMY SURRENDERING: §r" + formatTime(ClientWarHudData.timeLeft);
                titleColor = 0xFF55FF55;
            }
        } else if (ClientWarHudData.isPrep) {
            title = "§e§lPREP PHASE: §r" + formatTime(ClientWarHudData.timeLeft);
            titleColor = 0xFFFFFF55;
        } else if (ClientWarHudData.isRaid) {
            title = "§c§lRAID ACTIVE: §r" + formatTime(ClientWarHudData.timeLeft);
            titleColor = 0xFFFF5555;
        } else if (ClientWarHudData.isPaused) {
            title = "§c§lPAUSED: §r§7Defenders in chunk!";
            titleColor = 0xFFFF5555;
        } else if (ClientWarHudData.isCapturing) {
            // Capture and defence wording flips with the local player's side, so the same state
            // reads as good news for one side and bad news for the other.
            if (ClientWarHudData.isAttackerSide) {
                title = "§a§lCAPTURING: §r" + formatTime(ClientWarHudData.timeLeft);
                titleColor = 0xFF55FF55;
            } else {
                title = "§c§lLOSING GROUND: §r" + formatTime(ClientWarHudData.timeLeft);
                titleColor = 0xFFFF5555;
            }
        } else if (ClientWarHudData.isDefending) {
            if (ClientWarHudData.isAttackerSide) {
                title = "§c§lATTACK FAILING: §r" + formatTime(ClientWarHudData.timeLeft);
                titleColor = 0xFFFF5555;
            } else {
                title = "§b§lDEFENDING: §r" + formatTime(ClientWarHudData.timeLeft);
                titleColor = 0xFF55FFFF;
            }
        } else {
            // Only this fallback shows blocksLeft instead of a timer.
            title = "§c§lATTACK ACTIVE: §r§7" + ClientWarHudData.blocksLeft + " blocks to breach!";
            titleColor = 0xFFFF5555;
        }

        graphics.drawCenteredString(mc.font, title, width / 2, y + 8, titleColor);

        // Converts chunk coordinates to the centre block of the chunk; e.g. chunk -3 gives -48 + 8
        // = -40.
        int blockX = (ClientWarHudData.chunkX * 16) + 8;
        int blockZ = (ClientWarHudData.chunkZ * 16) + 8;
        String coordText = (ClientWarHudData.isRaid ? "Raid target: " : "Block: ") + blockX + ", " + blockZ;
        graphics.drawCenteredString(mc.font, coordText, width / 2, y + 20, 0xFFAAAAAA);

        // The guard avoids dividing by zero and hides the bar when no maximum time is known.
        if (ClientWarHudData.maxTime > 0) {
            float percentage = (float) ClientWarHudData.timeLeft / ClientWarHudData.maxTime;
            int barMaxWidth = panelWidth - 4;
            // E.g. 90 of 180 seconds gives 0.5, which fills 98 pixels of the 196-pixel track; the
            // fill uses the title's colour.
            int barCurrentWidth = (int)(barMaxWidth * percentage);

            graphics.fill(x + 2, y + panelHeight - 4, x + 2 + barMaxWidth, y + panelHeight - 2, 0xFF333333);
            graphics.fill(x + 2, y + panelHeight - 4, x + 2 + barCurrentWidth, y + panelHeight - 2, titleColor);
        }
    }

    /**
     * Formats seconds as minutes and zero-padded seconds; e.g. 125 gives 2:05.
     */
    private static String formatTime(int totalSeconds) {
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return String.format("%d:%02d", minutes, seconds);
    }
}
