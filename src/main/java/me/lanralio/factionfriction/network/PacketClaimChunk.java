/*
 * Payload holding chunk coordinates. The server claims that chunk, or the sender's own chunk for
 * the no-argument form, for the sender's faction if their rank allows it and no war or raid is
 * active. It notifies the result and broadcasts claim data on success. The map update is sent
 * after any attempt that passes the rank and war checks.
 */
package me.lanralio.factionfriction.network;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.compat.xaero.XaeroClaimSync;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.faction.FactionRank;
import me.lanralio.factionfriction.faction.WarData;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketClaimChunk implements CustomPacketPayload {
    public static final Type<PacketClaimChunk> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("factionfriction", "claim_chunk")
    );

    public static final StreamCodec<FriendlyByteBuf, PacketClaimChunk> STREAM_CODEC =
            StreamCodec.of((buf, msg) -> PacketClaimChunk.encode(buf, msg), buf -> PacketClaimChunk.decode(buf));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    private final int chunkX;
    private final int chunkZ;

    /**
     * Integer.MIN_VALUE marks "claim the chunk the player stands in", which handle resolves on the
     * server.
     */
    public PacketClaimChunk() {
        this(Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    public PacketClaimChunk(int chunkX, int chunkZ) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    public static void encode(FriendlyByteBuf buf, PacketClaimChunk msg) {
        buf.writeInt(msg.chunkX);
        buf.writeInt(msg.chunkZ);
    }

    public static PacketClaimChunk decode(FriendlyByteBuf buf) {
        return new PacketClaimChunk(buf.readInt(), buf.readInt());
    }

    public static void handle(PacketClaimChunk msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) return;

            FactionManager manager = FactionManager.get(player.getServer());
            Faction faction = manager.getFactionByPlayer(SwitchyIdentity.id(player));

            if (faction == null) return;

            // Only Landlord, Co-Leader, Leader and Creator ranks may claim
            FactionRank rank = faction.getMembers().get(SwitchyIdentity.id(player));
            // A player missing from the members map gets a null rank, which fails every comparison
            // and is refused.
            if (rank != FactionRank.LANDLORD && rank != FactionRank.CO_LEADER && rank != FactionRank.LEADER && rank != FactionRank.CREATOR) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.claim.no_permission"));
                return;
            }

            WarData war = faction.getWarData();
            // Claiming is blocked while a war or raid is active
            if (war.isWarActive || war.isRaidActive) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.claim.at_war"));
                return;
            }

            // Only chunkX is tested for the marker, so (MIN_VALUE, 5) still targets the player's
            // current chunk.
            ChunkPos target = msg.chunkX == Integer.MIN_VALUE ? player.chunkPosition() : new ChunkPos(msg.chunkX, msg.chunkZ);
            // claimChunk returns null on success, or a message explaining the refusal.
            Component error = manager.claimChunk(player, faction, target);

            if (error != null) {
                NotificationUtil.send(player, error);
            } else {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.claim.success", faction.getName()));
                XaeroClaimSync.broadcastAll(player.getServer());
            }

            // This refresh runs on both success and failure, but not after the permission or war
            // refusals above, which return first.
            PacketRequestMap.sendMapUpdate(player);
        });
    }
}
