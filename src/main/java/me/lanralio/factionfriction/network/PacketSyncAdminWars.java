package me.lanralio.factionfriction.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.lanralio.factionfriction.client.ClientAdminWarData;
import me.lanralio.factionfriction.client.screen.MainFactionScreen;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client-bound list of admin wars to present in the faction UI.
 */
public class PacketSyncAdminWars implements CustomPacketPayload {

    /**
     * Custom payload type identifier for network routing.
     */
    public static final Type<PacketSyncAdminWars> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("factionfriction", "sync_admin_wars"));
    /**
     * Codec used to encode and decode packet fields.
     */
    public static final StreamCodec<FriendlyByteBuf, PacketSyncAdminWars> STREAM_CODEC = StreamCodec.of((buf, msg) -> encode(buf, msg), PacketSyncAdminWars::decode);

    /**
     * Serialized admin-war entries.
     */
    private final List<Entry> entries;

    /**
     * Supplies the payload type for the custom payload network.
     *
     * @return packet type identifier.
     */
    @Override
        public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Creates an admin-war sync payload backed by decoded rows.
     *
     * @param entries decoded admin-war entries.
     */
    public PacketSyncAdminWars(List<Entry> entries) {
        this.entries = entries;
    }

    /**
     * Serializes this payload to the wire.
     *
     * @param buf  target buffer.
     * @param msg  source payload.
     */
    public static void encode(FriendlyByteBuf buf, PacketSyncAdminWars msg) {
        // Count is written first so decode knows how many rows follow; the string limits here must
        // match the ones in decode.
        buf.writeVarInt(msg.entries.size());
        for (Entry e : msg.entries) {
            buf.writeUUID(e.attackerId);
            // Names over 64 characters and reasons over 256 fail to encode rather than being cut
            // short.
            buf.writeUtf(e.attacker, 64);
            buf.writeUtf(e.defender, 64);
            buf.writeUtf(e.reason, 256);
        }
    }

    /**
     * Deserializes this payload from the wire; at most 256 entries are read.
     *
     * @param buf  source buffer.
     * @return decoded packet payload.
     */
    public static PacketSyncAdminWars decode(FriendlyByteBuf buf) {
        // Caps the row count at 256 so a large count cannot force a huge loop; if more were sent,
        // the rest of the buffer is left unread.
        int n = Math.min(256, buf.readVarInt());
        List<Entry> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            list.add(new Entry(buf.readUUID(), buf.readUtf(64), buf.readUtf(64), buf.readUtf(256)));
        }
        return new PacketSyncAdminWars(list);
    }

    /**
     * Client handler stores the cached admin-war rows locally and refreshes the Admin tab if it
     * is open.
     *
     * @param msg     decoded packet.
     * @param context network context with enqueue helpers.
     */
    public static void handle(PacketSyncAdminWars msg, IPayloadContext context) {
        // Converts to the client's own entry type and hands over an unmodifiable list.
        context.enqueueWork(() -> {
            ClientAdminWarData.setEntries(msg.entries.stream()
                .map(e -> new ClientAdminWarData.Entry(e.attackerId, e.attacker, e.defender, e.reason))
                .toList());
            MainFactionScreen.refreshAdminIfOpen();
        });
    }

    /**
     * One admin war row: attacker id plus display strings for both sides and the reason.
     */
    public record Entry(UUID attackerId, String attacker, String defender, String reason) { }
}
