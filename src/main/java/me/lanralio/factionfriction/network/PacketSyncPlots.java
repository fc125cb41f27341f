/*
 * Sends plot records, a member list and an authority flag to the client for plot management. The
 * server builds PlotEntry and MemberEntry records, and encode writes each list behind a VarInt
 * count, with a nested list of allowed players per plot. decode rebuilds the records. handle
 * converts them to ClientFactionData's own PlotEntry and PermissionMember types, stores them with
 * the flag and refreshes an open PlotManagementScreen.
 */
package me.lanralio.factionfriction.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.lanralio.factionfriction.client.screen.PlotManagementScreen;
import me.lanralio.factionfriction.data.ClientFactionData;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketSyncPlots implements CustomPacketPayload {
    public static final Type<PacketSyncPlots> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("factionfriction", "sync_plots"));
    public static final StreamCodec<FriendlyByteBuf, PacketSyncPlots> STREAM_CODEC = StreamCodec.of(PacketSyncPlots::encode, PacketSyncPlots::decode);

    private final List<PlotEntry> plots;
    private final List<MemberEntry> members;
    private final boolean authority;

    public PacketSyncPlots(List<PlotEntry> plots, List<MemberEntry> members, boolean authority) {
        this.plots = plots;
        this.members = members;
        this.authority = authority;
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * For each plot it writes the chunk key as a long, x, z, the owner UUID, the owner name capped
     * at 64 characters, the editable flag, then a VarInt count of allowed players followed by
     * their UUIDs. Members follow as a count plus a UUID and name each, and the authority flag
     * comes last. A name longer than 64 characters makes writeUtf throw.
     */
    public static void encode(FriendlyByteBuf buf, PacketSyncPlots msg) {
        buf.writeVarInt(msg.plots.size());
        for (PlotEntry plot : msg.plots) {
            buf.writeLong(plot.chunk());
            buf.writeInt(plot.x());
            buf.writeInt(plot.z());
            buf.writeUUID(plot.ownerId());
            buf.writeUtf(plot.ownerName(), 64);
            buf.writeBoolean(plot.editable());
            buf.writeVarInt(plot.allowedPlayers().size());
            for (UUID id : plot.allowedPlayers()) {
                buf.writeUUID(id);
            }
        }
        buf.writeVarInt(msg.members.size());
        for (MemberEntry member : msg.members) {
            buf.writeUUID(member.id());
            buf.writeUtf(member.name(), 64);
        }
        buf.writeBoolean(msg.authority);
    }

    public static PacketSyncPlots decode(FriendlyByteBuf buf) {
        List<PlotEntry> plots = new ArrayList<>();
        // count is reused for the member list once the plot loop has finished.
        int count = buf.readVarInt();
        for (int i = 0; i < count; i++) {
            long chunk = buf.readLong();
            int x = buf.readInt();
            int z = buf.readInt();
            UUID owner = buf.readUUID();
            String ownerName = buf.readUtf(64);
            boolean editable = buf.readBoolean();
            List<UUID> allowed = new ArrayList<>();
            int allowedCount = buf.readVarInt();
            for (int j = 0; j < allowedCount; j++) {
                allowed.add(buf.readUUID());
            }
            plots.add(new PlotEntry(chunk, x, z, owner, ownerName, editable, allowed));
        }
        List<MemberEntry> members = new ArrayList<>();
        count = buf.readVarInt();
        for (int i = 0; i < count; i++) {
            members.add(new MemberEntry(buf.readUUID(), buf.readUtf(64)));
        }
        // authority is read last to match its position in encode; reading it any earlier would
        // misalign it with the member data.
        return new PacketSyncPlots(plots, members, buf.readBoolean());
    }

    public static void handle(PacketSyncPlots msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Maps the wire records field by field into the client store's types. toList yields
            // unmodifiable lists, and each allowedPlayers list is passed on as decoded.
            ClientFactionData.setPlotData(
                    msg.plots.stream().map(p -> new ClientFactionData.PlotEntry(p.chunk(), p.x(), p.z(), p.ownerId(), p.ownerName(), p.editable(), p.allowedPlayers())).toList(),
                    msg.members.stream().map(m -> new ClientFactionData.PermissionMember(m.id(), m.name())).toList(),
                    msg.authority);
            PlotManagementScreen.refreshIfOpen();
        });
    }

    /**
     * Wire form of one plot; handle copies every component into ClientFactionData.PlotEntry
     * unchanged.
     */
    public record PlotEntry(long chunk, int x, int z, UUID ownerId, String ownerName, boolean editable,
                            List<UUID> allowedPlayers) {}

    /**
     * Wire form of one member: a UUID plus a name limited to 64 characters on the wire.
     */
    public record MemberEntry(UUID id, String name) {}
}
