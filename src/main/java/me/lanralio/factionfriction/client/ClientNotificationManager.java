/*
 * Keeps a short queue of toast notifications and draws them stacked down the right edge of the
 * screen. Each toast slides in, stays, and slides out over its lifetime. add appends entries
 * stamped with the current millisecond time. render is called every frame by the overlay; it
 * prunes expired entries and draws the rest from the top, oldest first.
 */
package me.lanralio.factionfriction.client;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class ClientNotificationManager {
    /**
     * Lifetimes and slide time are wall-clock milliseconds, not game ticks.
     */
    private static final long DURATION = 4000L;
    private static final long ANIMATION = 260L;
    private static final Deque<Entry> ENTRIES = new ArrayDeque<>();

    private ClientNotificationManager() {}

    public static void add(String message, boolean announcement, boolean eas) {
        if (message == null || message.isBlank()) return;
        // Announcements stay 10 s instead of 4 s; the cap then drops the oldest entries, so at
        // most five are kept.
        ENTRIES.addLast(new Entry(message.trim(), System.currentTimeMillis(), announcement ? 10000L : DURATION, eas));
        while (ENTRIES.size() > 5) ENTRIES.removeFirst();
    }

    public static void render(GuiGraphics graphics) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || ENTRIES.isEmpty()) return;
        long now = System.currentTimeMillis();
        ENTRIES.removeIf(entry -> now - entry.createdAt >= entry.duration);
        if (ENTRIES.isEmpty()) return;

        int screenWidth = minecraft.getWindow().getGuiScaledWidth();
        // Width is a third of the screen, clamped to 150–240; e.g. a 480-wide screen gives 160.
        int width = Math.min(240, Math.max(150, screenWidth / 3));
        int y = 10;
        graphics.pose().pushPose();
        // Pushes the toasts forward in depth so they draw over other HUD or screen elements.
        graphics.pose().translate(0.0F, 0.0F, 1000.0F);
        for (Entry entry : ENTRIES) {
            int accent = entry.eas ? 0xFFFF5555 : 0xFF55FF66;
            Component message = Component.literal(entry.message);
            if (entry.eas) message = message.copy().withStyle(ChatFormatting.RED);
            List<FormattedCharSequence> lines = minecraft.font.split(message, width - 18);
            int shownLines = Math.min(3, lines.size());
            // Shows at most three wrapped lines and cuts the rest, so a toast is at most 50 pixels
            // tall.
            int height = 20 + shownLines * 10;
            long age = now - entry.createdAt;
            // Ramps from 0 to 1 during the first 260 ms and from 1 to 0 during the last 260 ms;
            // e.g. an age of 130 ms gives 0.5.
            float progress = age < ANIMATION ? age / (float) ANIMATION
                    : age > entry.duration - ANIMATION ? (entry.duration - age) / (float) ANIMATION : 1.0F;
            progress = Math.max(0.0F, Math.min(1.0F, progress));
            // Quadratic ease-out: 0.5 becomes 0.75, so the slide starts fast and slows near its
            // end.
            float eased = 1.0F - (1.0F - progress) * (1.0F - progress);
            // At eased 0 the panel starts at screenWidth − 8 and is mostly off screen; at 1 its
            // right edge sits 8 pixels from the screen edge.
            int x = screenWidth - 8 - Math.round(width * eased);
            graphics.fill(x, y, x + width, y + height, 0xEE111513);
            graphics.fill(x, y, x + 3, y + height, accent);
            graphics.fill(x + 3, y, x + width, y + 1, 0xFF354039);
            graphics.drawString(minecraft.font, "FACTION FRICTION", x + 9, y + 6, accent, false);
            for (int i = 0; i < shownLines; i++) graphics.drawString(minecraft.font, lines.get(i), x + 9, y + 17 + i * 10, 0xFFE7E7E7, false);
            y += height + 6;
        }
        // Flushes the batched fills and text before popping the pose, so they are drawn at the
        // raised depth.
        graphics.flush();
        graphics.pose().popPose();
    }

    private record Entry(String message, long createdAt, long duration, boolean eas) {}
}
