/*
 * Answers a client request for the sender faction's incoming diplomacy as a list of tagged
 * strings. Each string is a category, a colon, then data: ALLIANCE, PEACE or RAID_PEACE followed
 * by a faction name, or MESSAGE followed by three fields joined with U+001F. The list is built in
 * a fixed order (alliances, then at most one peace entry, then messages) and is sent back as
 * PacketSyncDiplomacy.
 */
package me.lanralio.factionfriction.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketRequestDiplomacy implements CustomPacketPayload {
    public static final Type<PacketRequestDiplomacy> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("factionfriction", "request_diplomacy"));

    public static final StreamCodec<FriendlyByteBuf, PacketRequestDiplomacy> STREAM_CODEC =
            StreamCodec.of((buf, msg) -> encode(buf, msg), buf -> decode(buf));

    public PacketRequestDiplomacy() {}

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void encode(FriendlyByteBuf buf, PacketRequestDiplomacy msg) {}

    public static PacketRequestDiplomacy decode(FriendlyByteBuf buf) {
        return new PacketRequestDiplomacy();
    }

    public static void handle(PacketRequestDiplomacy msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) return;

            FactionManager manager = FactionManager.get(player.getServer());
            Faction myFaction = manager.getFactionByPlayer(SwitchyIdentity.id(player));
            if (myFaction == null) return;

            List<String> requests = new ArrayList<>();
            
            // Breakdown: Category:FromFaction
            
            // 1. Alliances
            for (UUID reqId : myFaction.getIncomingAllianceRequests()) {
                Faction reqFac = manager.getFactionById(reqId);
                if (reqFac != null) {
                    requests.add("ALLIANCE:" + reqFac.getName());
                }
            }
            
            // 2. Peace / Raid Stop
            if (myFaction.getWarData().incomingPeaceRequest) {
                Faction enemy = manager.getFactionById(myFaction.getWarData().enemyFactionId);
                if (enemy != null) {
                    // The tag depends on whether this faction's war has a raid active.
                    requests.add((myFaction.getWarData().isRaidActive ? "RAID_PEACE:" : "PEACE:") + enemy.getName());
                }
            }
            
            // 3. Messages
            for (String[] msgEntry : myFaction.getIncomingMessages()) {
                // Only the first three array elements are used, so each entry needs at least
                // three. For example, an entry {"x","y","z"} becomes "MESSAGE:x" + U+001F + "y" +
                // U+001F + "z".
                requests.add("MESSAGE:" + msgEntry[0] + "\u001F" + msgEntry[1] + "\u001F" + msgEntry[2]);
            }

            // Send the data back to the player
            FFNetwork.sendToPlayer(player, new PacketSyncDiplomacy(requests));
        });
    }
}
