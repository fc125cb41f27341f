package me.lanralio.factionfriction.network;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side helpers that wrap {@link PacketNotification} creation with null checks; a null
 * player or text sends nothing.
 */
public final class NotificationUtil {

    /**
     * Static helpers only, so the class is never instantiated.
     */
    private NotificationUtil() {}

    /** Sends an announcement notification. */
    public static void sendAnnouncement(ServerPlayer player, Component text, boolean eas) {
        if (player == null || text == null) return;
        // The Component is flattened to a plain string with getString, so styling and click events
        // are lost in the notification.
        FFNetwork.sendToPlayer(player, new PacketNotification(text.getString(), true, eas));
    }

    /** Sends a plain notification. */
    public static void send(ServerPlayer player, Component text) {
        if (player == null || text == null) return;
        // Uses the short PacketNotification constructor; the announcement flags take that
        // constructor's defaults.
        FFNetwork.sendToPlayer(player, new PacketNotification(text.getString()));
    }
}
