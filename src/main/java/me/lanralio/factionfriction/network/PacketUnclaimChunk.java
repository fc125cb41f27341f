/*
 * Carries a client request to give up one faction claim as two chunk coordinates, and carries out
 * that request on the server. STREAM_CODEC passes messages through encode and decode. handle runs
 * on the main server thread and applies its checks in a fixed order: sender, faction membership,
 * rank, war state. Only then does it ask FactionManager to unclaim the chunk. Whatever the outcome
 * past those checks, the sender gets a fresh map update afterwards.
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

public class PacketUnclaimChunk implements CustomPacketPayload {

    public static final Type<PacketUnclaimChunk> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("factionfriction", "unclaim_chunk"));

    public static final StreamCodec<FriendlyByteBuf, PacketUnclaimChunk> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> PacketUnclaimChunk.encode(buf, msg),
                    buf -> PacketUnclaimChunk.decode(buf)
            );

    private final int chunkX;
    private final int chunkZ;

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public PacketUnclaimChunk() {
        // The no-argument form puts the sentinel in both coordinates, but handle tests only
        // chunkX. So a message with chunkX at Integer.MIN_VALUE and any chunkZ still targets the
        // sender's current chunk.
        this(Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    public PacketUnclaimChunk(int chunkX, int chunkZ) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    public static void encode(FriendlyByteBuf buf, PacketUnclaimChunk msg) {
        buf.writeInt(msg.chunkX);
        buf.writeInt(msg.chunkZ);
    }

    public static PacketUnclaimChunk decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the first readInt fills chunkX and the second
        // fills chunkZ, matching the write order in encode.
        return new PacketUnclaimChunk(buf.readInt(), buf.readInt());
    }

    public static void handle(PacketUnclaimChunk msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) return;

            FactionManager manager = FactionManager.get(player.getServer());
            Faction faction = manager.getFactionByPlayer(SwitchyIdentity.id(player));
            if (faction == null) return;

            // A sender whose id is not in the members map gets a null rank, which fails every
            // comparison below and is refused.
            FactionRank rank = faction.getMembers().get(SwitchyIdentity.id(player));
            if (rank != FactionRank.LANDLORD
                    && rank != FactionRank.CO_LEADER
                    && rank != FactionRank.LEADER
                    && rank != FactionRank.CREATOR) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.unclaim.no_permission"));
                return;
            }

            WarData war = faction.getWarData();
            // Either an active war or an active raid blocks unclaiming, even for a sender whose
            // rank is allowed.
            if (war.isWarActive || war.isRaidActive) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.unclaim.at_war"));
                return;
            }

            // Integer.MIN_VALUE means "the chunk the player is standing in"
            ChunkPos target = (msg.chunkX == Integer.MIN_VALUE)
                    ? player.chunkPosition()
                    : new ChunkPos(msg.chunkX, msg.chunkZ);

            // A null result means the unclaim succeeded; any other value is the message to show
            // the sender.
            Component error = manager.unclaimChunk(player, faction, target);
            if (error != null) {
                NotificationUtil.send(player, error);
            } else {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.unclaim.success"));
                // Claim positions are rebroadcast only after a successful unclaim.
                XaeroClaimSync.broadcastAll(player.getServer());
            }

            // This runs after both success and a manager error, so the client map always redraws
            // from server state.
            PacketRequestMap.sendMapUpdate(player);
        });
    }
}
