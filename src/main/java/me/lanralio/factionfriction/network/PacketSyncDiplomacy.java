package me.lanralio.factionfriction.network;

import java.util.ArrayList;
import java.util.List;

import me.lanralio.factionfriction.client.screen.MainFactionScreen;
import me.lanralio.factionfriction.data.ClientFactionData;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Packet that syncs the pending diplomacy requests to the client.
 */
public class PacketSyncDiplomacy implements CustomPacketPayload {

    /** {@link CustomPacketPayload} type identifier for routing. */
    public static final Type<PacketSyncDiplomacy> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("factionfriction", "sync_diplomacy"));
    /** {@link StreamCodec} description sent over the wire. */
    public static final StreamCodec<FriendlyByteBuf, PacketSyncDiplomacy> STREAM_CODEC = StreamCodec.of((buf, msg) -> encode(buf, msg), PacketSyncDiplomacy::decode);

    private final List<String> requests;

    /**
     * Stable packet identifier returned by {@link #type()}.
     */
    @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Initializes a new packet instance.
     *
     * @param requests pending diplomacy requests.
     */
    public PacketSyncDiplomacy(List<String> requests) { this.requests = requests; }

    /**
     * Writes data for this packet into the provided Minecraft friendly byte buffer wrapper.
     */
    public static void encode(FriendlyByteBuf buf, PacketSyncDiplomacy msg) {
        // Count prefix lets decode read exactly this many strings; an empty list sends only the
        // zero count.
        buf.writeInt(msg.requests.size());
        for (String s : msg.requests) buf.writeUtf(s);
    }

    /**
     * Returns a new packet instance decoded from a buffer.
     */
    public static PacketSyncDiplomacy decode(FriendlyByteBuf buf) {
        int size = buf.readInt();
        List<String> requests = new ArrayList<>();
        // Each request string uses the default readUtf length limit, matching the unbounded
        // writeUtf above.
        for (int i = 0; i < size; i++) requests.add(buf.readUtf());
        return new PacketSyncDiplomacy(requests);
    }

    /**
     * Stores the requests on the client and refreshes the diplomacy view if it is open.
     */
    public static void handle(PacketSyncDiplomacy msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Stored before the refresh so an open diplomacy view redraws with the new requests.
            ClientFactionData.setDiplomacyRequests(msg.requests);
            MainFactionScreen.refreshDiplomacyIfOpen();
        });
    }
}
