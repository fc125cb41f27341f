/*
 * Carries every faction claim from server to client in one payload, grouped by a dimension key
 * string. Encoding writes a dimension count, then for each dimension its key, an entry count and
 * each entry's chunk X, chunk Z, faction name and color. Decoding reads the same fields in the
 * same order into a fresh HashMap. On the client, the handler wipes the whole claim cache before
 * installing each dimension's claims keyed by a packed chunk coordinate, so a dimension absent
 * from the packet ends up with no claims.
 */
package me.lanralio.factionfriction.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.lanralio.factionfriction.compat.xaero.ClientGlobalClaimData;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Packet containing all active global faction claims for every dimension.
 * Sent server → client; the client replaces its cached claims with this data.
 */
public class PacketSyncAllClaims implements CustomPacketPayload {

    public static final Type<PacketSyncAllClaims> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("factionfriction", "sync_all_claims"));
    public static final StreamCodec<FriendlyByteBuf, PacketSyncAllClaims> STREAM_CODEC =
        StreamCodec.of((buf, msg) -> encode(buf, msg), PacketSyncAllClaims::decode);

    /** One entry in the compact wire format. */
    public static final class ClaimEntry {
        public final int    chunkX;
        public final int    chunkZ;
        public final String factionName;
        public final int    color;

        public ClaimEntry(int chunkX, int chunkZ, String factionName, int color) {
            this.chunkX      = chunkX;
            this.chunkZ      = chunkZ;
            this.factionName = factionName;
            this.color       = color;
        }
    }

    /**
     * The constructor stores the caller's map itself, not a copy, so changes made to it before
     * encoding reach the wire.
     */
    private final Map<String, List<ClaimEntry>> claimsByDimension;

    @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public PacketSyncAllClaims(Map<String, List<ClaimEntry>> claimsByDimension) {
        this.claimsByDimension = claimsByDimension;
    }

    public static void encode(FriendlyByteBuf buf, PacketSyncAllClaims msg) {
        // Fixed four-byte counts, unlike the var-ints some sibling packets use; decode must read
        // them with readInt to stay aligned.
        buf.writeInt(msg.claimsByDimension.size());
        for (Map.Entry<String, List<ClaimEntry>> dimEntry : msg.claimsByDimension.entrySet()) {
            buf.writeUtf(dimEntry.getKey());
            List<ClaimEntry> entries = dimEntry.getValue();
            buf.writeInt(entries.size());
            for (ClaimEntry e : entries) {
                buf.writeInt(e.chunkX);
                buf.writeInt(e.chunkZ);
                buf.writeUtf(e.factionName);
                buf.writeInt(e.color);
            }
        }
    }

    public static PacketSyncAllClaims decode(FriendlyByteBuf buf) {
        // The count comes straight from the buffer with no upper bound, and each list is presized
        // from its own count.
        int dimCount = buf.readInt();
        Map<String, List<ClaimEntry>> map = new HashMap<>();
        for (int i = 0; i < dimCount; i++) {
            String dim = buf.readUtf();
            int size = buf.readInt();
            List<ClaimEntry> entries = new ArrayList<>(size);
            for (int j = 0; j < size; j++) {
                // Java evaluates these arguments left to right, so the four reads line up with the
                // write order: chunkX, chunkZ, faction name, color.
                entries.add(new ClaimEntry(
                    buf.readInt(), buf.readInt(),
                    buf.readUtf(), buf.readInt()));
            }
            map.put(dim, entries);
        }
        return new PacketSyncAllClaims(map);
    }

    /**
     * Replaces the client's cached claims for every dimension with the packet's data.
     *
     * @param msg     the packet message
     * @param context the network context
     */
    public static void handle(PacketSyncAllClaims msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Clearing first makes this a full replacement rather than a merge.
            ClientGlobalClaimData.clearAll();
            for (Map.Entry<String, List<ClaimEntry>> dimEntry : msg.claimsByDimension.entrySet()) {
                Map<Long, ClientGlobalClaimData.ClaimInfo> inner = new HashMap<>();
                for (ClaimEntry e : dimEntry.getValue()) {
                    long key = ClientGlobalClaimData.packChunk(e.chunkX, e.chunkZ);
                    // If two entries share a chunk, the later one overwrites the earlier in this
                    // dimension's map.
                    inner.put(key, new ClientGlobalClaimData.ClaimInfo(e.factionName, e.color));
                }
                ClientGlobalClaimData.replaceDimension(dimEntry.getKey(), inner);
            }
        });
    }
}
