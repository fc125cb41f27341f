/*
 * Serves the client's faction claim map. A request carries either a chunk center or a sentinel
 * meaning "around the sender". handle moves the work onto the server thread, drops centers beyond
 * a fixed chunk limit and calls sendMapUpdate. sendMapUpdate scans a 25 by 25 chunk window,
 * records each claimed chunk as an offset from the center along with whether it belongs to the
 * sender's faction, and replies with a PacketSyncMap that also carries the center.
 */
package me.lanralio.factionfriction.network;

import java.util.ArrayList;
import java.util.List;

import me.lanralio.factionfriction.client.MapChunkData;
import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketRequestMap implements CustomPacketPayload {

    public static final Type<PacketRequestMap> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("factionfriction", "request_map")
    );

    public static final StreamCodec<FriendlyByteBuf, PacketRequestMap> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> PacketRequestMap.encode(buf, msg),
            buf -> PacketRequestMap.decode(buf)
    );

    private final int centerX;
    private final int centerZ;

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Both coordinates are set to Integer.MIN_VALUE as the "center on the player" sentinel. handle
     * only tests centerX, so any request whose x is MIN_VALUE is treated as player-centered
     * whatever z holds.
     */
    public PacketRequestMap() {
        this(Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    public PacketRequestMap(int x, int z) {
        this.centerX = x;
        this.centerZ = z;
    }

    // Called by StreamCodec (takes buffer explicitly)
    public static void encode(FriendlyByteBuf buf, PacketRequestMap msg) {
        buf.writeInt(msg.centerX);
        buf.writeInt(msg.centerZ);
    }

    // Called by StreamCodec (returns new instance explicitly)
    public static PacketRequestMap decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the first int read becomes x and the second
        // z, matching the write order in encode.
        return new PacketRequestMap(buf.readInt(), buf.readInt());
    }

    // Called by Handler (takes context explicitly)
    public static void handle(PacketRequestMap msg, IPayloadContext context) {
        // The lambda runs later on the server's main thread rather than the network thread, so
        // faction data is read there.
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) return;

            // Integer.MIN_VALUE means "centered on the player"
            if (msg.centerX == Integer.MIN_VALUE) {
                sendMapUpdate(player);
            } else {
                // Ignore centers outside the world's chunk range
                if (Math.abs((long)msg.centerX) > 1874987 || Math.abs((long)msg.centerZ) > 1874987) return;
                sendMapUpdate(player, msg.centerX, msg.centerZ);
            }
        });
    }

    /**
     * Collects the claimed chunks in a 25x25 grid around the player's chunk and sends them.
     */
    public static void sendMapUpdate(ServerPlayer player) {
        sendMapUpdate(player, player.chunkPosition().x, player.chunkPosition().z);
    }

    public static void sendMapUpdate(ServerPlayer player, int centerX, int centerZ) {
        FactionManager manager = FactionManager.get(player.getServer());
        // playerFaction is null when the sender has no faction, and then every chunk below is
        // reported with isYours false.
        Faction playerFaction = manager.getFactionByPlayer(SwitchyIdentity.id(player));

        List<MapChunkData> nearbyClaims = new ArrayList<>();

        // Offsets run from -12 to 12 inclusive, so 25 values per axis and up to 625 chunk lookups
        // per request.
        int radius = 12; // 12 chunks out = 25x25 area
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {

                // For example, center (10, -3) with x = -12 and z = 0 looks up chunk (-2, -3).
                ChunkPos cPos = new ChunkPos(centerX + x, centerZ + z);

                Faction chunkFaction = manager.getFactionByChunk(player.level(), cPos);

                if (chunkFaction != null) {
                    boolean isYours = playerFaction != null && playerFaction.getId().equals(chunkFaction.getId());

                    // The entry stores the loop offsets rather than absolute chunk coordinates, so
                    // the receiver needs the center sent alongside to place them.
                    nearbyClaims.add(new MapChunkData(
                            x,
                            z,
                            isYours,
                            chunkFaction.getName(),
                            chunkFaction.getColor()
                    ));
                }
            }
        }

        // A reply is sent even when no claimed chunk was found, in which case the list is empty.
        FFNetwork.sendToPlayer(player, new PacketSyncMap(nearbyClaims, centerX, centerZ));
    }
}
