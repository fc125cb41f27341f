/*
 * Carries a snapshot of ship entries, permission members, two counts, a limit and a manage flag to
 * the client, where handle copies it into ClientFactionData and then refreshes the ship management
 * screen if it is open. encode and decode walk the fields in one fixed order: ships, each with its
 * nested allowed-player list, then members, then the four trailing values. Any change to one of
 * them must be mirrored in the other. STREAM_CODEC hands both to the networking layer, and TYPE
 * gives the payload its id.
 */
package me.lanralio.factionfriction.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.lanralio.factionfriction.client.screen.ShipManagementScreen;
import me.lanralio.factionfriction.data.ClientFactionData;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketSyncShips implements CustomPacketPayload {

    /**
     * Sender and receiver must register the same id, "factionfriction:sync_ships", for this
     * payload to reach its codec and handler.
     */
    public static final CustomPacketPayload.Type<PacketSyncShips> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("factionfriction", "sync_ships"));

    public static final StreamCodec<FriendlyByteBuf, PacketSyncShips> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> encode(buf, msg),
            buf -> decode(buf)
    );

    /**
     * Wire form of one ship; allowedPlayers travels as a VarInt count followed by that many UUIDs.
     */
    public record ShipEntry(UUID id, String name, UUID ownerId, String ownerName, int ownerColor, boolean personal, boolean editable, List<UUID> allowedPlayers) {}
    public record MemberEntry(UUID id, String name) {}

    private final List<ShipEntry> ships;
    private final List<MemberEntry> members;
    /**
     * These counts and the limit pass through unchanged to ClientFactionData.setShipData; as
     * VarInts, small non-negative values take the fewest bytes.
     */
    private final int personalCount;
    private final int factionCount;
    private final int limit;
    private final boolean canManageFaction;

    public PacketSyncShips(List<ShipEntry> ships, List<MemberEntry> members, int personalCount, int factionCount, int limit, boolean canManageFaction) {
        this.ships = ships;
        this.members = members;
        this.personalCount = personalCount;
        this.factionCount = factionCount;
        this.limit = limit;
        this.canManageFaction = canManageFaction;
    }

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Writes a VarInt ship count, then each ship's fields in record order, then the member block
     * and the trailing values. For example, one ship with two allowed players writes 1, that
     * ship's fields, then 2 and two UUIDs.
     */
    public static void encode(FriendlyByteBuf buf, PacketSyncShips msg) {
        buf.writeVarInt(msg.ships.size());
        for (ShipEntry s : msg.ships) {
            // The caps of 32 and 64 characters must match those given to readUtf in decode;
            // writeUtf throws on a longer string, so an overlong name fails the whole encode.
            buf.writeUUID(s.id); buf.writeUtf(s.name, 32); buf.writeUUID(s.ownerId);
            buf.writeUtf(s.ownerName, 64); buf.writeInt(s.ownerColor); buf.writeBoolean(s.personal); buf.writeBoolean(s.editable);
            buf.writeVarInt(s.allowedPlayers.size());
            for (UUID id : s.allowedPlayers) buf.writeUUID(id);
        }
        buf.writeVarInt(msg.members.size());
        for (MemberEntry m : msg.members) { buf.writeUUID(m.id); buf.writeUtf(m.name, 64); }
        buf.writeVarInt(msg.personalCount); buf.writeVarInt(msg.factionCount);
        buf.writeVarInt(msg.limit); buf.writeBoolean(msg.canManageFaction);
    }

    /**
     * Reads back in exactly the order encode wrote; each list is presized from the count just
     * read.
     */
    public static PacketSyncShips decode(FriendlyByteBuf buf) {
        int shipCount = buf.readVarInt();
        List<ShipEntry> ships = new ArrayList<>(shipCount);
        for (int i = 0; i < shipCount; i++) {
            UUID id = buf.readUUID(); String name = buf.readUtf(32); UUID ownerId = buf.readUUID();
            String ownerName = buf.readUtf(64); int ownerColor = buf.readInt();
            boolean personal = buf.readBoolean(); boolean editable = buf.readBoolean();
            int allowedCount = buf.readVarInt();
            List<UUID> allowed = new ArrayList<>(allowedCount);
            for (int j = 0; j < allowedCount; j++) allowed.add(buf.readUUID());
            ships.add(new ShipEntry(id, name, ownerId, ownerName, ownerColor, personal, editable, allowed));
        }
        int memberCount = buf.readVarInt();
        List<MemberEntry> members = new ArrayList<>(memberCount);
        for (int i = 0; i < memberCount; i++) members.add(new MemberEntry(buf.readUUID(), buf.readUtf(64)));
        // The four trailing reads rely on Java evaluating arguments left to right, which lines
        // them up with personalCount, factionCount, limit and canManageFaction as written.
        return new PacketSyncShips(ships, members, buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readBoolean());
    }

    public static void handle(PacketSyncShips msg, IPayloadContext ctx) {
        // enqueueWork runs the update on the game's main thread instead of the network thread that
        // received the packet.
        ctx.enqueueWork(() -> {
            // Converts to ClientFactionData's own record types; the allowedPlayers list is handed
            // over as decoded.
            List<ClientFactionData.ShipEntry> ships = msg.ships.stream()
                    .map(s -> new ClientFactionData.ShipEntry(s.id, s.name, s.ownerId, s.ownerName, s.ownerColor, s.personal, s.editable, s.allowedPlayers))
                    .toList();
            List<ClientFactionData.PermissionMember> members = msg.members.stream()
                    .map(m -> new ClientFactionData.PermissionMember(m.id, m.name))
                    .toList();
            ClientFactionData.setShipData(ships, members, msg.personalCount, msg.factionCount, msg.limit, msg.canManageFaction);
            // Runs after setShipData so a refreshed screen reads the new data.
            ShipManagementScreen.refreshIfOpen();
        });
    }
}
