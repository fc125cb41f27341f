/*
 * Assigns the faction chunk the sender is standing in to one faction member as their plot. The
 * packet carries only the target's id. handle runs on the server thread and checks the sender's
 * rank, the target's membership and the chunk's ownership, in that order. It then records the plot
 * under the chunk's long key, clears that plot's custom permissions, saves, confirms to the sender
 * and pushes refreshed plot data back through PacketRequestPlots.sendPlotUpdate.
 */
package me.lanralio.factionfriction.network;

import java.util.UUID;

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

public class PacketAssignPlot implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PacketAssignPlot> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("factionfriction", "assign_plot"));
    public static final StreamCodec<FriendlyByteBuf, PacketAssignPlot> STREAM_CODEC = StreamCodec.of(
            (buf, val) -> encode(buf, val),
            buf -> decode(buf)
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * This id is matched against the faction's member keys, so it must be in the same form that
     * SwitchyIdentity.id produces.
     */
    private final UUID targetUUID;

    public PacketAssignPlot(UUID targetUUID) {
        this.targetUUID = targetUUID;
    }

    public static void encode(FriendlyByteBuf buf, PacketAssignPlot msg) {
        buf.writeUUID(msg.targetUUID);
    }

    public static PacketAssignPlot decode(FriendlyByteBuf buf) {
        return new PacketAssignPlot(buf.readUUID());
    }

    public static void handle(PacketAssignPlot msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) return;

            FactionManager manager = FactionManager.get(player.getServer());
            Faction faction = manager.getFactionByPlayer(SwitchyIdentity.id(player));
            if (faction == null) return;

            // Ensure player has permission to assign plots
            FactionRank rank = faction.getMembers().get(SwitchyIdentity.id(player));
            // Landlord, co-leader, leader and creator may assign plots; any other rank is refused
            // with a message.
            if (rank != FactionRank.LANDLORD && rank != FactionRank.CO_LEADER && rank != FactionRank.LEADER && rank != FactionRank.CREATOR) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.assign_plot.no_permission"));
                return;
            }

            // The sender is a member too, so they can assign a plot to themselves.
            if (!faction.getMembers().containsKey(msg.targetUUID)) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.assign_plot.not_in_faction"));
                return;
            }

            // The chunk comes from the sender's current position; the packet cannot name a
            // different one.
            ChunkPos cPos = player.chunkPosition();
            if (!faction.hasChunk(cPos)) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.assign_plot.not_owned"));
                return;
            }

            // Assign Plot
            faction.getChunkPlots().put(cPos.toLong(), msg.targetUUID);
            faction.getPlotPermissions().remove(cPos.toLong()); // clear any custom overrides on reassignment
            manager.setDirty();

            ServerPlayer target = SwitchyIdentity.online(player.getServer(), msg.targetUUID);
            // The name is resolved only for an online target; otherwise a fixed fallback label is
            // shown.
            String targetName = target != null ? target.getName().getString() : "Offline Player";
            // cPos.x and cPos.z are chunk coordinates, not block coordinates.
            NotificationUtil.send(player, Component.translatable("msg.factionfriction.assign_plot.success", cPos.x, cPos.z, targetName));

            // Refresh GUI
            PacketRequestPlots.sendPlotUpdate(player);
        });
    }
}
