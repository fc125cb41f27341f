/*
 * Answers a client's request for the faction list by sending every faction back in sorted order.
 * handle copies the manager's factions into a new list, sorts it, and sends it to the requester as
 * a PacketSyncFactionList.
 */
package me.lanralio.factionfriction.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketRequestFactionList implements CustomPacketPayload {
    public static final Type<PacketRequestFactionList> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("factionfriction", "request_faction_list"));

    public static final StreamCodec<FriendlyByteBuf, PacketRequestFactionList> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> encode(buf, msg),
                    buf -> decode(buf)
            );

    public PacketRequestFactionList() {}

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void encode(FriendlyByteBuf buf, PacketRequestFactionList msg) {}

    public static PacketRequestFactionList decode(FriendlyByteBuf buf) {
        return new PacketRequestFactionList();
    }

    public static void handle(PacketRequestFactionList msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            // A null player or manager ends the request without a reply.
            if (player == null) return;

            FactionManager manager = FactionManager.get(player.getServer());
            if (manager == null) return;

            // Copying into a new list keeps the sort from touching the manager's own collection.
            List<Faction> sorted = new ArrayList<>(manager.getFactions().values());
            // Factions sort by claim count, highest first, with ties broken by name ignoring case.
            // For example, A with 5 claims, b with 5 and C with 9 come out as C, A, b.
            sorted.sort(Comparator.comparingInt(Faction::getClaimCount).reversed()
                    .thenComparing(Faction::getName, String.CASE_INSENSITIVE_ORDER));
            // Every faction is sent regardless of the requester's own faction or permissions.
            FFNetwork.sendToPlayer(player, new PacketSyncFactionList(sorted));
        });
    }
}
