/*
 * Replies to an empty client request with the ships claimed by the sender's faction.
 * sendShipUpdate first calls SableShipCompat.registerRemovalObservers. It then resolves the
 * sender's faction and checks manager.canManageFactionShips. Next it builds a name-sorted member
 * list and walks the manager's ship-to-faction map. For this faction's ships, it counts all of
 * them and those the sender claimed. It lists the sender's own ships, or every ship for a faction
 * manager. The sorted list goes out in a PacketSyncShips with both counts, the configured
 * per-faction cap and the manage flag.
 */
package me.lanralio.factionfriction.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.lanralio.factionfriction.compat.sable.SableShipCompat;
import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.config.FFConfig;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketRequestShips implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PacketRequestShips> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("factionfriction", "request_ships"));

    public static final StreamCodec<FriendlyByteBuf, PacketRequestShips> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> PacketRequestShips.encode(buf, msg),
            buf -> PacketRequestShips.decode(buf));

    /**
     * Sent as the owner id for ships with no recorded claimer, paired with the name "Unknown".
     */
    private static final UUID EMPTY_ID = new UUID(0L, 0L);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void encode(FriendlyByteBuf buf, PacketRequestShips msg) {
        // Request packet has no payload.
    }

    public static PacketRequestShips decode(FriendlyByteBuf buf) {
        return new PacketRequestShips();
    }

    public static void handle(PacketRequestShips msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (contextPlayer instanceof ServerPlayer player)
                sendShipUpdate(player);
        });
    }

    public static void sendShipUpdate(ServerPlayer player) {
        // This runs on every request, before the faction check, so it happens even when the sender
        // has no faction and no reply is sent.
        SableShipCompat.registerRemovalObservers(player.getServer());

        FactionManager manager = FactionManager.get(player.getServer());

        Faction faction = manager.getFactionByPlayer(SwitchyIdentity.id(player));
        if (faction == null)
            return;

        boolean canManageFaction = manager.canManageFactionShips(faction, SwitchyIdentity.id(player));

        List<PacketSyncShips.MemberEntry> members = new ArrayList<>();
        for (UUID memberId : faction.getMembers().keySet()) {
            String memberName = SwitchyIdentity.name(player.getServer(), memberId);
            members.add(new PacketSyncShips.MemberEntry(memberId, memberName));
        }

        members.sort(Comparator.comparing(
                PacketSyncShips.MemberEntry::name,
                String.CASE_INSENSITIVE_ORDER));

        List<PacketSyncShips.ShipEntry> ships = new ArrayList<>();
        // factionCount counts every ship of the faction, including ones hidden from the list. For
        // example, with 5 faction ships and 2 claimed by a non-manager sender, the list holds 2
        // entries and the counts are 2 and 5.
        int factionCount = 0;
        int personalCount = 0;

        // Keys are ship ids and values are owning faction ids, so ships of other factions are
        // skipped here.
        for (Map.Entry<UUID, UUID> entry : manager.getShipOwnerMap().entrySet()) {
            if (!entry.getValue().equals(faction.getId()))
                continue;

            factionCount++;

            UUID shipId = entry.getKey();
            UUID claimerId = manager.getShipClaimer(shipId);

            // The call runs on the sender's id, so a null claimerId simply yields false and
            // unclaimed ships are never personal.
            boolean personal = SwitchyIdentity.id(player).equals(claimerId);

            if (personal)
                personalCount++;

            // Other members' ships are only listed for faction ship managers
            if (!personal && !canManageFaction)
                continue;

            String name = manager.getShipName(shipId);
            // The fallback uses the first 8 characters of the id, which is its first hex group.
            // For example, an id starting "1234abcd-" becomes "Ship 1234abcd".
            if (name.isBlank())
                name = "Ship " + shipId.toString().substring(0, 8);

            UUID ownerId = claimerId == null ? EMPTY_ID : claimerId;
            String ownerName = claimerId == null ? "Unknown" : SwitchyIdentity.name(player.getServer(), claimerId);

            Set<UUID> permissionSet = manager.getShipPermissions(shipId);

            // Only ids still in the faction's member map are kept, sorted by UUID natural order.
            List<UUID> allowed = permissionSet.stream()
                    .filter(faction.getMembers()::containsKey)
                    .sorted()
                    .toList();

            ships.add(new PacketSyncShips.ShipEntry(
                    shipId,
                    name,
                    ownerId,
                    ownerName,
                    faction.getColor(),
                    personal,
                    personal || canManageFaction,
                    allowed));
        }

        // The final comparison on the id string breaks ties between ships with the same owner and
        // name, so the order is the same on every request.
        ships.sort(
                Comparator.<PacketSyncShips.ShipEntry, String>comparing(
                        PacketSyncShips.ShipEntry::ownerName,
                        String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(
                                PacketSyncShips.ShipEntry::name,
                                String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(ship -> ship.id().toString()));

        FFNetwork.sendToPlayer(
                player,
                new PacketSyncShips(
                        ships,
                        members,
                        personalCount,
                        factionCount,
                        FFConfig.MAX_CLAIMED_SHIPS_PER_FACTION.get(),
                        canManageFaction));
    }
}
