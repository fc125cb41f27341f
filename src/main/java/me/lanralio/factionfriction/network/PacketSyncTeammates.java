package me.lanralio.factionfriction.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.lanralio.factionfriction.data.ClientTeammateData;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Sends a player the positions of their online faction teammates for the map integrations; an
 * empty list clears them.
 */
public class PacketSyncTeammates implements CustomPacketPayload {
    public static final Type<PacketSyncTeammates> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("factionfriction", "sync_teammates"));
    public static final StreamCodec<FriendlyByteBuf, PacketSyncTeammates> STREAM_CODEC =
            StreamCodec.of((buf, msg) -> encode(buf, msg), buf -> decode(buf));

    public record Entry(UUID id, String name, double x, double y, double z, String dimension) {
    }

    private final List<Entry> entries;

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public PacketSyncTeammates(List<Entry> entries) {
        this.entries = entries;
    }

    public static void encode(FriendlyByteBuf buf, PacketSyncTeammates msg) {
        buf.writeInt(msg.entries.size());
        for (Entry entry : msg.entries) {
            buf.writeUUID(entry.id());
            buf.writeUtf(entry.name());
            buf.writeDouble(entry.x());
            buf.writeDouble(entry.y());
            buf.writeDouble(entry.z());
            buf.writeUtf(entry.dimension());
        }
    }

    public static PacketSyncTeammates decode(FriendlyByteBuf buf) {
        int size = buf.readInt();
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            entries.add(new Entry(buf.readUUID(), buf.readUtf(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readUtf()));
        }
        return new PacketSyncTeammates(entries);
    }

    public static void handle(PacketSyncTeammates msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            List<ClientTeammateData.Teammate> teammates = new ArrayList<>();
            for (Entry e : msg.entries) {
                teammates.add(new ClientTeammateData.Teammate(e.id(), e.name(), e.x(), e.y(), e.z(), e.dimension()));
            }
            ClientTeammateData.replace(teammates);
        });
    }
}
