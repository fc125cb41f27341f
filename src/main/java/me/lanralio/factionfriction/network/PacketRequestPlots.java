/*
 * Replies to an empty client request with the plot list of the sender's faction. sendPlotUpdate
 * first decides whether the sender has authority using canManage. It then lists every member
 * sorted by name and collects the faction's chunk plots. Senders without authority see only plots
 * they own. Each plot entry carries its chunk coordinates, owner, an edit flag and the permitted
 * members still in the faction. Plots are sorted by owner name, then x, then z, and sent in a
 * PacketSyncPlots with the authority flag.
 */
package me.lanralio.factionfriction.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.faction.FactionRank;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketRequestPlots implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PacketRequestPlots> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("factionfriction", "request_plots")
    );

    public static final StreamCodec<FriendlyByteBuf, PacketRequestPlots> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> PacketRequestPlots.encode(buf, msg),
            buf -> PacketRequestPlots.decode(buf)
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The request has no fields, so nothing is written and decode builds a fresh instance without
     * reading.
     */
    public static void encode(FriendlyByteBuf buf, PacketRequestPlots msg) {
    }

    public static PacketRequestPlots decode(FriendlyByteBuf buf) {
        return new PacketRequestPlots();
    }

    public static void handle(PacketRequestPlots msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();

            // The pattern match skips the update when the context player is not a ServerPlayer,
            // which includes null.
            if (contextPlayer instanceof ServerPlayer player) {
                sendPlotUpdate(player);
            }
        });
    }

    /**
     * rank is null when playerId is not in the member map, which falls through to false. Only
     * LANDLORD, CO_LEADER, LEADER and CREATOR qualify.
     */
    public static boolean canManage(Faction faction, UUID playerId) {
        FactionRank rank = faction.getMembers().get(playerId);

        return rank == FactionRank.LANDLORD
                || rank == FactionRank.CO_LEADER
                || rank == FactionRank.LEADER
                || rank == FactionRank.CREATOR;
    }

    public static void sendPlotUpdate(ServerPlayer player) {
        FactionManager manager = FactionManager.get(player.getServer());

        Faction faction = manager.getFactionByPlayer(SwitchyIdentity.id(player));
        // A sender with no faction gets no reply at all, not an empty list.
        if (faction == null) {
            return;
        }

        boolean authority = canManage(faction, SwitchyIdentity.id(player));

        List<PacketSyncPlots.MemberEntry> members = new ArrayList<>();

        // Every member is listed whatever the sender's authority, so the client has names to
        // choose from when granting plot permissions.
        for (UUID id : faction.getMembers().keySet()) {
            String name = SwitchyIdentity.name(player.getServer(), id);
            members.add(new PacketSyncPlots.MemberEntry(id, name));
        }

        // Names are compared case-insensitively, so "alex" sorts before "Bob".
        members.sort(Comparator.comparing(
                PacketSyncPlots.MemberEntry::name,
                String.CASE_INSENSITIVE_ORDER
        ));

        List<PacketSyncPlots.PlotEntry> plots = new ArrayList<>();

        // Keys are chunk positions packed into a long, and values are the plot owner's id.
        for (Map.Entry<Long, UUID> entry : faction.getChunkPlots().entrySet()) {
            boolean isOwnPlot = entry.getValue().equals(SwitchyIdentity.id(player));

            // Members without authority only see their own plots
            if (!authority && !isOwnPlot) {
                continue;
            }

            // ChunkPos(long) unpacks the x and z that the key packs.
            ChunkPos chunk = new ChunkPos(entry.getKey());

            String owner = SwitchyIdentity.name(player.getServer(), entry.getValue());

            // Plots with no permission entry fall back to an empty set, so the allowed list below
            // is empty rather than null.
            Set<UUID> permissionSet = faction.getPlotPermissions()
                    .getOrDefault(entry.getKey(), Set.of());

            plots.add(new PacketSyncPlots.PlotEntry(
                    entry.getKey(),
                    chunk.x,
                    chunk.z,
                    entry.getValue(),
                    owner,
                    authority || isOwnPlot,
                    permissionSet.stream()
                            .filter(faction.getMembers()::containsKey)
                            .sorted()
                            .toList()
            ));
        }

        // For example, owners "bob" at (3, 1) and "Bob" at (2, 5) compare equal by name, so x
        // decides and (2, 5) comes first.
        plots.sort(
                Comparator.comparing(
                                PacketSyncPlots.PlotEntry::ownerName,
                                String.CASE_INSENSITIVE_ORDER
                        )
                        .thenComparingInt(PacketSyncPlots.PlotEntry::x)
                        .thenComparingInt(PacketSyncPlots.PlotEntry::z)
        );

        FFNetwork.sendToPlayer(
                player,
                new PacketSyncPlots(
                        plots,
                        members,
                        authority
                )
        );
    }
}
