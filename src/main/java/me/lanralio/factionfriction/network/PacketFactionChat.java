package me.lanralio.factionfriction.network;

import java.util.UUID;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Packet used to transmit a faction-based private chat message
 * to all currently online members of the sender's faction.
 * <p>
 * When received on the server side, it validates the player's faction membership,
 * builds a formatted translatable component, and dispatches it directly to all
 * online members of the faction.
 * </p>
 */
public class PacketFactionChat implements CustomPacketPayload {
    /** The unique identifier for this packet type. */
    public static final CustomPacketPayload.Type<PacketFactionChat> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("factionfriction", "faction_chat"));
    
    /** The stream codec used to serialize and deserialize this packet. */
    public static final StreamCodec<FriendlyByteBuf, PacketFactionChat> STREAM_CODEC = StreamCodec.of((b, m) -> encode(b, m), b -> decode(b));

    /** The plain-text chat message payload. */
    private final String msg;
    
    /**
     * Returns the unique packet type identifier.
     *
     * @return the {@link #TYPE} constant.
     */
    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Constructs a new faction chat packet with the specified message.
     *
     * @param msg  The message text.
     */
    public PacketFactionChat(String msg) { this.msg = msg; }

    /**
     * Serializes the packet data into the provided byte buffer for network transmission.
     *
     * @param b  The buffer to write data into.
     * @param m  The packet instance.
     */
    public static void encode(FriendlyByteBuf b, PacketFactionChat m) { b.writeUtf(m.msg); }

    /**
     * Deserializes the packet data from the provided byte buffer.
     *
     * @param b  The buffer to read data from.
     * @return   A new {@link PacketFactionChat} instance.
     */
    public static PacketFactionChat decode(FriendlyByteBuf b) { return new PacketFactionChat(b.readUtf()); }

    /**
     * Handles the incoming faction chat packet on the server side.
     * <p>
     * Executes on the server logic thread, identifies the sending player, and forwards 
     * the message content to the {@link #send(ServerPlayer, String)} faction broadcaster.
     * </p>
     *
     * @param m        The received packet instance.
     * @param context  The network packet context.
     */
    public static void handle(PacketFactionChat m, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) return;
            // Delegates to send, which returns false on validation failure; that result is ignored
            // here.
            send(player, m.msg);
        });
    }

    /**
     * Broadcasts a faction chat message from a player directly to online faction members.
     * <p>
     * Rejects blank messages, verifies the sender is in a faction, formats the string
     * using {@code msg.factionfriction.chat.faction_chat_line}, and dispatches it to any online members.
     * </p>
     *
     * @param player   The sender.
     * @param message  The message text.
     * @return         {@code true} if the message was sent successfully, {@code false} if validation failed.
     */
    public static boolean send(ServerPlayer player, String message) {
        // A null message is treated as empty, and surrounding whitespace is trimmed before
        // sending.
        String text = message == null ? "" : message.trim();
        if (text.isEmpty()) {
            // The usage text names /fc because the command path also calls this method.
            NotificationUtil.send(player, Component.literal("Usage: /fc <message>"));
            return false;
        }
        FactionManager manager = FactionManager.get(player.getServer());
        Faction faction = manager.getFactionByPlayer(SwitchyIdentity.id(player));
        if (faction == null) {
            NotificationUtil.send(player, Component.literal("You must be in a faction to use faction chat."));
            return false;
        }

        // The component is built once and shared by every recipient.
        Component formatted = Component.translatable("msg.factionfriction.chat.faction_chat_line", player.getName().getString(), text);
        MinecraftServer server = player.getServer();
        // The sender is a member too, so they receive their own line when online.
        for (UUID id : faction.getMembers().keySet()) {
            ServerPlayer member = SwitchyIdentity.online(server, id);
            if (member != null) member.sendSystemMessage(formatted);
        }
        return true;
    }
}
