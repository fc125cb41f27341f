/*
 * Handles a client's data-free request to unassign the plot on the chunk the sender stands in. On
 * the server main thread, it resolves the sender's faction by SwitchyIdentity id and allows only
 * the LANDLORD, CO_LEADER, LEADER and CREATOR ranks. If the chunk is one of the faction's plots,
 * it removes the chunk from both plot maps, marks the manager dirty, notifies the player and
 * resends plot data through PacketRequestPlots.sendPlotUpdate.
 */
package me.lanralio.factionfriction.network;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.faction.FactionRank;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketUnassignPlot implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<PacketUnassignPlot> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("factionfriction", "unassign_plot"));

    public static final StreamCodec<FriendlyByteBuf, PacketUnassignPlot> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> encode(buf, msg),
            buf -> decode(buf)
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * No fields travel; decode returns a fresh empty instance.
     */
    public static void encode(FriendlyByteBuf buf, PacketUnassignPlot msg) {}
    public static PacketUnassignPlot decode(FriendlyByteBuf buf) { return new PacketUnassignPlot(); }

    public static void handle(PacketUnassignPlot msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            // A missing player drops the request silently.
            if (player == null) return;

            FactionManager manager = FactionManager.get(player.getServer());
            Faction faction = manager.getFactionByPlayer(SwitchyIdentity.id(player));

            if (faction == null) return;

            // A sender with no rank entry gets null, which fails every comparison below and is
            // refused.
            FactionRank rank = faction.getMembers().get(SwitchyIdentity.id(player));
            if (rank != FactionRank.LANDLORD && rank != FactionRank.CO_LEADER && rank != FactionRank.LEADER && rank != FactionRank.CREATOR) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.unassign_plot.no_permission"));
                return;
            }

            // Only the chunk the player stands in is unassigned, and only if it is one of the faction's plots
            ChunkPos cPos = player.chunkPosition();
            // Chunks are keyed by ChunkPos.toLong, which packs x and z into one long; the same key
            // indexes both maps.
            if (faction.getChunkPlots().containsKey(cPos.toLong())) {
                faction.getChunkPlots().remove(cPos.toLong());
                // Removing the permissions along with the plot leaves no permission entry for a
                // chunk that is no longer a plot.
                faction.getPlotPermissions().remove(cPos.toLong());

                manager.setDirty();

                NotificationUtil.send(player, Component.translatable("msg.factionfriction.unassign_plot.success", cPos.x, cPos.z));

                // Sent after the maps change, so the client receives the reduced plot set.
                PacketRequestPlots.sendPlotUpdate(player);
            } else {
                // Nothing changed here, so there is no save and no resync.
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.unassign_plot.not_a_plot"));
            }
        });
    }
}
