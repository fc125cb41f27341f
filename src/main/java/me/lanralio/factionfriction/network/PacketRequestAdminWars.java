/*
 * Lets an operator fetch the war declarations waiting for admin approval. The request carries no
 * data. On the server, handle ignores players below permission level 3, scans every faction's
 * WarData for awaitingAdminApproval with an enemy set, and returns the matches as a
 * PacketSyncAdminWars with one entry per attacker.
 */
package me.lanralio.factionfriction.network;

import java.util.ArrayList;

import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.faction.WarData;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketRequestAdminWars implements CustomPacketPayload {
    public static final Type<PacketRequestAdminWars> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("factionfriction", "request_admin_wars"));
    public static final StreamCodec<FriendlyByteBuf, PacketRequestAdminWars> STREAM_CODEC =
            StreamCodec.of((buf, msg) -> encode(buf, msg), buf -> decode(buf));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    public static void encode(FriendlyByteBuf buf, PacketRequestAdminWars msg) {}
    public static PacketRequestAdminWars decode(FriendlyByteBuf buf) { return new PacketRequestAdminWars(); }

    public static void handle(PacketRequestAdminWars msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            // Players below level 3 get no reply at all, not even an empty list.
            if (!player.hasPermissions(3)) return;

            FactionManager manager = FactionManager.get(player.getServer());
            ArrayList<PacketSyncAdminWars.Entry> entries = new ArrayList<>();

            for (Faction attacker : manager.getFactions().values()) {
                WarData war = attacker.getWarData();
                // The faction holding the pending declaration is the attacker, and its
                // enemyFactionId identifies the defender.
                if (war.awaitingAdminApproval && war.enemyFactionId != null) {
                    Faction defender = manager.getFactionById(war.enemyFactionId);
                    // A declaration whose defender no longer resolves is left out of the list.
                    if (defender != null) {
                        entries.add(new PacketSyncAdminWars.Entry(
                                attacker.getId(),
                                attacker.getName(),
                                defender.getName(),
                                war.justificationReason));
                    }
                }
            }

            // A permitted player always receives a reply, with an empty list when nothing is
            // pending.
            FFNetwork.sendToPlayer(player, new PacketSyncAdminWars(entries));
        });
    }
}
