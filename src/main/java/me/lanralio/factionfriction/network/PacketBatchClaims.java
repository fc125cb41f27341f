/*
 * Payload carrying a dimension id, a claim/unclaim flag and 1 to 256 packed chunk positions, which
 * the server applies to the sender's faction. decode rejects counts outside that range and
 * duplicate chunks, and the constructor repeats the range check before storing an immutable copy.
 * apply needs the sender to be in the named dimension with factions enabled, to hold land
 * permission, and to have no active war or raid. It then tries chunks nearest first, retrying
 * failed claims in further passes. It reports counts and the first error, then resyncs claim data
 * and the map.
 */
package me.lanralio.factionfriction.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.compat.xaero.XaeroClaimSync;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.event.ChatEventHandler;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.util.DimensionUtil;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketBatchClaims implements CustomPacketPayload {
    public static final Type<PacketBatchClaims> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("factionfriction", "batch_claims")
    );

    public static final StreamCodec<FriendlyByteBuf, PacketBatchClaims> STREAM_CODEC =
            StreamCodec.of((buf, msg) -> PacketBatchClaims.encode(buf, msg), PacketBatchClaims::decode);

    private final String dimension;
    private final Set<Long> chunks;
    private final boolean claim;

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public PacketBatchClaims(String dimension, Set<Long> chunks, boolean claim) {
        // Checked here as well as in decode, so packets built on the sending side also hold the 1
        // to 256 limit.
        if (chunks.isEmpty() || chunks.size() > 256) {
            throw new IllegalArgumentException("Select 1 to 256 chunks");
        }
        this.dimension = dimension;
        // Set.copyOf gives an immutable copy and throws on null elements.
        this.chunks = Set.copyOf(chunks);
        this.claim = claim;
    }

    public static void encode(FriendlyByteBuf buf, PacketBatchClaims msg) {
        // The 256 character limit must match readUtf in decode.
        buf.writeUtf(msg.dimension, 256);
        buf.writeBoolean(msg.claim);
        buf.writeVarInt(msg.chunks.size());
        for (long chunk : msg.chunks) buf.writeLong(chunk);
    }

    public static PacketBatchClaims decode(FriendlyByteBuf buf) {
        String dimension = buf.readUtf(256);
        boolean claim = buf.readBoolean();
        int count = buf.readVarInt();
        if (count < 1 || count > 256) {
            throw new IllegalArgumentException("Invalid claim selection");
        }
        // LinkedHashSet keeps wire order, and add returning false reveals a repeated chunk, which
        // rejects the whole packet.
        Set<Long> chunks = new LinkedHashSet<>();
        for (int i = 0; i < count; i++) {
            if (!chunks.add(buf.readLong())) {
                throw new IllegalArgumentException("Duplicate chunk");
            }
        }
        return new PacketBatchClaims(dimension, chunks, claim);
    }

    public static void handle(PacketBatchClaims msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player != null) apply(player, msg);
        });
    }

    private static void apply(ServerPlayer player, PacketBatchClaims msg) {
        if (!player.level().dimension().location().toString().equals(msg.dimension) || !DimensionUtil.isFactionsEnabled(player.level())) {
            return;
        }

        FactionManager manager = FactionManager.get(player.getServer());
        Faction faction = manager.getFactionByPlayer(SwitchyIdentity.id(player));
        if (faction == null || !faction.canManageLand(SwitchyIdentity.id(player))) return;

        if (faction.getWarData().isWarActive || faction.getWarData().isRaidActive) {
            NotificationUtil.send(player, Component.literal("Claims cannot change during a war or raid."));
            return;
        }

        ArrayList<Long> pending = new ArrayList<>(msg.chunks);
        // Sorts by Manhattan distance in chunks from the player's chunk, using longs. With the
        // player at (0,0), chunk (3,-2) at distance 5 comes before (4,2) at distance 6.
        pending.sort(Comparator.comparingLong(chunk -> {
            ChunkPos pos = new ChunkPos(chunk);
            return Math.abs((long) pos.x - player.chunkPosition().x)
                    + Math.abs((long) pos.z - player.chunkPosition().z);
        }));

        int changed = 0;
        Map<Long, Component> errors = new LinkedHashMap<>();
        boolean progressed;
        // For claims, passes repeat while the previous pass changed something, so a chunk refused
        // earlier can succeed after another claim in the same batch. This ends because every
        // progressing pass shrinks the list. Unclaims run one pass.
        do {
            progressed = false;
            Iterator<Long> iterator = pending.iterator();
            while (iterator.hasNext()) {
                long packed = iterator.next();
                ChunkPos pos = new ChunkPos(packed);
                // Chunks beyond ±1,874,999 on either axis are dropped with an error and never
                // retried.
                if (Math.abs((long) pos.x) > 1_874_999L || Math.abs((long) pos.z) > 1_874_999L) {
                    errors.put(packed, Component.literal("Selection is outside world limits."));
                    iterator.remove();
                    continue;
                }
                Component error = msg.claim
                        ? manager.claimChunk(player, faction, pos)
                        : manager.unclaimChunk(player, faction, pos);
                if (error == null) {
                    changed++;
                    progressed = true;
                    iterator.remove();
                    // A success on a later pass clears the error stored for this chunk on an
                    // earlier pass.
                    errors.remove(packed);
                } else {
                    errors.put(packed, error);
                }
            }
        } while (msg.claim && progressed && !pending.isEmpty());

        // skipped counts every chunk not changed, including out-of-range ones. Only the first
        // recorded error is shown.
        int skipped = msg.chunks.size() - changed;
        NotificationUtil.send(player, Component.literal((msg.claim ? "Claimed " : "Unclaimed ") + changed + " chunks" + (skipped == 0 ? "." : "; skipped " + skipped + ".")));
        if (skipped > 0 && !errors.isEmpty()) NotificationUtil.send(player, errors.values().iterator().next());
        // Claim data is broadcast only after a change, but the map update below is always sent.
        if (changed > 0) {
            XaeroClaimSync.broadcastAll(player.getServer());
            ChatEventHandler.syncFactionToClient(player);
        }
        PacketRequestMap.sendMapUpdate(player);
    }
}
