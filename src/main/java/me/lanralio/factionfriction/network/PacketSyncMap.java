/*
 * Sends the claimed chunks around a center point to the client for the faction map. Each
 * MapChunkData holds a position relative to the center, whether the claim is the player's own, and
 * the owning faction's name and color. On the client main thread, handle stores the center before
 * the claim list in ClientFactionData.
 */
package me.lanralio.factionfriction.network;

import java.util.ArrayList;
import java.util.List;

import me.lanralio.factionfriction.client.MapChunkData;
import me.lanralio.factionfriction.data.ClientFactionData;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketSyncMap implements CustomPacketPayload {
    public static final Type<PacketSyncMap> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("factionfriction", "sync_map"));
    public static final StreamCodec<FriendlyByteBuf, PacketSyncMap> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> PacketSyncMap.encode(buf, msg),
            buf -> PacketSyncMap.decode(buf)
    );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    private final List<MapChunkData> nearbyClaims;
    private final int centerX;
    private final int centerZ;

    public PacketSyncMap(List<MapChunkData> nearbyClaims, int x, int z) {
        this.nearbyClaims = nearbyClaims;
        this.centerX = x;
        this.centerZ = z;
    }

    public static void encode(FriendlyByteBuf buf, PacketSyncMap msg) {
        // The layout is center x and z, then the claim count, then for each claim relX, relZ, the
        // ownership flag, the faction name and the color; decode reads them in the same order.
        buf.writeInt(msg.centerX); buf.writeInt(msg.centerZ);
        buf.writeInt(msg.nearbyClaims.size());
        for (MapChunkData data : msg.nearbyClaims) {
            buf.writeInt(data.relX); buf.writeInt(data.relZ);
            buf.writeBoolean(data.isYours); buf.writeUtf(data.factionName); buf.writeInt(data.factionColor);
        }
    }

    public static PacketSyncMap decode(FriendlyByteBuf buf) {
        int x = buf.readInt();
        int z = buf.readInt();
        int size = buf.readInt();
        // The count is checked before any claim is read, so a count below 0 or above 625 fails
        // decoding instead of building a list of that size.
        if (size < 0 || size > 625) throw new IllegalArgumentException("Invalid map size");
        List<MapChunkData> claims = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            // Java evaluates arguments left to right, so the reads happen in the written order and
            // line up with MapChunkData's constructor parameters.
            claims.add(new MapChunkData(buf.readInt(), buf.readInt(), buf.readBoolean(), buf.readUtf(), buf.readInt()));
        }
        return new PacketSyncMap(claims, x, z);
    }

    public static void handle(PacketSyncMap msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            ClientFactionData.setMapCenter(msg.centerX, msg.centerZ);
            ClientFactionData.setNearbyClaims(msg.nearbyClaims);
        });
    }
}
