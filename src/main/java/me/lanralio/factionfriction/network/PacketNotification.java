/*
 * Carries a text notification from server to client and hands it to the client-side notification
 * manager. encode writes the message followed by two flags, decode reads them back in that order,
 * and handle defers the add onto the game thread.
 */
package me.lanralio.factionfriction.network;

import me.lanralio.factionfriction.client.ClientNotificationManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketNotification implements CustomPacketPayload {
    public static final Type<PacketNotification> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("factionfriction", "notification"));
    /**
     * Delegates to encode and decode so the wire layout is defined in one place.
     */
    public static final StreamCodec<FriendlyByteBuf, PacketNotification> STREAM_CODEC =
            StreamCodec.of((buf, packet) -> encode(buf, packet), buf -> decode(buf));

    private final String message;
    private final boolean announcement;
    private final boolean eas;

    /**
     * A plain notification, with both the announcement and eas flags false.
     */
    public PacketNotification(String message) {
        this(message, false, false);
    }

    public PacketNotification(String message, boolean announcement, boolean eas) {
        this.message = message;
        this.announcement = announcement;
        this.eas = eas;
    }

    /**
     * The write order (message, announcement, eas) must match decode's read order, and writeUtf
     * refuses a message longer than 1024 characters.
     */
    public static void encode(FriendlyByteBuf buffer, PacketNotification packet) {
        buffer.writeUtf(packet.message, 1024);
        buffer.writeBoolean(packet.announcement);
        buffer.writeBoolean(packet.eas);
    }

    public static PacketNotification decode(FriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so the first readBoolean becomes announcement
        // and the second becomes eas, mirroring encode.
        return new PacketNotification(buffer.readUtf(1024), buffer.readBoolean(), buffer.readBoolean());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(PacketNotification packet, IPayloadContext context) {
        // enqueueWork moves the call off the network thread onto the main thread before the client
        // manager is touched.
        context.enqueueWork(() -> ClientNotificationManager.add(packet.message, packet.announcement, packet.eas));
    }
}
