/*
 * Takes the sending player out of their faction on request, with an empty payload. The handler
 * runs on the server thread and reads the player's rank. It then either disbands the whole faction
 * through PacketDisbandFaction.disband, or removes just this member, tells them and refreshes
 * their client.
 */
package me.lanralio.factionfriction.network;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.event.ChatEventHandler;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.faction.FactionRank;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketLeaveFaction implements CustomPacketPayload {

    public static final Type<PacketLeaveFaction> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("factionfriction", "leave_faction"));
    public static final StreamCodec<FriendlyByteBuf, PacketLeaveFaction> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> PacketLeaveFaction.encode(buf, msg),
            buf -> PacketLeaveFaction.decode(buf)
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void encode(FriendlyByteBuf buffer, PacketLeaveFaction msg) {
        // No data
    }

    public static PacketLeaveFaction decode(FriendlyByteBuf buffer) {
        return new PacketLeaveFaction();
    }

    public static void handle(PacketLeaveFaction msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            FactionManager mgr = FactionManager.get(player.getServer());
            Faction f = mgr.getFactionByPlayer(SwitchyIdentity.id(player));
            // A player with no faction is ignored with no reply.
            if (f == null) return;

            // Only CREATOR and LEADER trigger a disband. CO_LEADER and every other rank, null
            // included, go through the plain removal branch.
            FactionRank rank = f.getMembers().get(SwitchyIdentity.id(player));
            if (rank == FactionRank.CREATOR || rank == FactionRank.LEADER) {
                // If the creator or a leader leaves, disband the faction
                PacketDisbandFaction.disband(player, mgr, f);
            } else {
                mgr.removeMember(SwitchyIdentity.id(player), player.getServer());
                // The name is read from f, which this method still holds after removeMember, so
                // the message names the faction just left.
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.leave.success", f.getName()));
                // After removal the player's client is resynced and their team updated through
                // ChatEventHandler, in that order.
                ChatEventHandler.syncFactionToClient(player);
                ChatEventHandler.updatePlayerTeam(player);
            }
        });
    }
}
