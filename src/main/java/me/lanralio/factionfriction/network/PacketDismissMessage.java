package me.lanralio.factionfriction.network;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> Server packet sent when a faction member dismisses
 * a message in their faction's incoming box.
 * <p>
 * Contains the source faction, sender player name, and message text to identify
 * the exact incoming box item to be removed. Removes the first matching entry from
 * {@link Faction#getIncomingMessages()} and marks data as dirty.
 * </p>
 */
public class PacketDismissMessage implements CustomPacketPayload {
    /** The unique identifier for this packet type. */
    public static final Type<PacketDismissMessage> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("factionfriction", "dismiss_message"));

    /** The stream codec used to serialize and deserialize this packet. */
    public static final StreamCodec<FriendlyByteBuf, PacketDismissMessage> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> PacketDismissMessage.encode(buf, msg),
            buf -> PacketDismissMessage.decode(buf));

    /** The name of the faction that sent the message. */
    private final String fromFaction;
    /** The name of the player who wrote the message. */
    private final String fromPlayer;
    /** The text contents of the message. */
    private final String text;

    /**
     * Returns the unique packet type identifier.
     *
     * @return the {@link #TYPE} constant.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Constructs a new dismiss message packet matching the incoming box item to delete.
     *
     * @param fromFaction  The source faction name.
     * @param fromPlayer   The source player name.
     * @param text         The message text.
     */
    public PacketDismissMessage(String fromFaction, String fromPlayer, String text) {
        this.fromFaction = fromFaction;
        this.fromPlayer = fromPlayer;
        this.text = text;
    }

    /**
     * Serializes the packet data into the provided byte buffer for network transmission.
     *
     * @param buf  The buffer to write data into.
     * @param msg  The packet instance.
     */
    public static void encode(FriendlyByteBuf buf, PacketDismissMessage msg) {
        buf.writeUtf(msg.fromFaction);
        buf.writeUtf(msg.fromPlayer);
        buf.writeUtf(msg.text);
    }

    /**
     * Deserializes the packet data from the provided byte buffer.
     *
     * @param buf  The buffer to read data from.
     * @return     A new {@link PacketDismissMessage} instance.
     */
    public static PacketDismissMessage decode(FriendlyByteBuf buf) {
        return new PacketDismissMessage(buf.readUtf(), buf.readUtf(), buf.readUtf());
    }

    /**
     * Handles the incoming dismiss message packet on the server side.
     * <p>
     * Validates the request (player has a faction), finds and removes the corresponding
     * string array from the inbox, rebuilds the full unified inbox list
     * (alliances, peace, and messages), and sends it back to the client in a
     * {@link PacketSyncDiplomacy} packet.
     * </p>
     *
     * @param msg      The received packet instance.
     * @param context  The network packet context.
     */
    public static void handle(PacketDismissMessage msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) return;
            FactionManager manager = FactionManager.get(player.getServer());
            Faction faction = manager.getFactionByPlayer(SwitchyIdentity.id(player));
            if (faction == null) return;

            // Only the first entry matching all three fields is removed, so an identical duplicate
            // stays.
            Iterator<String[]> it = faction.getIncomingMessages().iterator();
            while (it.hasNext()) {
                String[] entry = it.next();
                if (entry[0].equals(msg.fromFaction) && entry[1].equals(msg.fromPlayer) && entry[2].equals(msg.text)) {
                    it.remove();
                    break;
                }
            }
            // Marked dirty even when no entry matched.
            manager.setDirty();

            List<String> requests = new ArrayList<>();
            for (UUID reqId : faction.getIncomingAllianceRequests()) {
                Faction reqFac = manager.getFactionById(reqId);
                if (reqFac != null) requests.add("ALLIANCE:" + reqFac.getName());
            }
            // At most one peace request exists, from the current war enemy; it is dropped if that
            // faction no longer exists.
            if (faction.getWarData().incomingPeaceRequest) {
                Faction enemy = manager.getFactionById(faction.getWarData().enemyFactionId);
                if (enemy != null) requests.add((faction.getWarData().isRaidActive ? "RAID_PEACE:" : "PEACE:") + enemy.getName());
            }
            for (String[] m : faction.getIncomingMessages()) {
                 requests.add("MESSAGE:" + m[0] + "\u001F" + m[1] + "\u001F" + m[2]);
            }

            // The whole inbox list is rebuilt and sent, not only the removed item, so the client
            // replaces its copy.
            FFNetwork.sendToPlayer(player, new PacketSyncDiplomacy(requests));
        });
    }
}
