package me.lanralio.factionfriction.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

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
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> Server packet sent when a CREATOR or LEADER (or a CO_LEADER in a
 * dictatorship) deletes their faction.
 * <p>
 * The server checks the player's membership and permissions before delegating to
 * the static helper {@link #disband(ServerPlayer, FactionManager, Faction)}, which
 * disbands the faction through the {@link FactionManager} and notifies and resyncs
 * all online former members.
 * </p>
 */
public class PacketDisbandFaction implements CustomPacketPayload {
    /** The unique identifier for this packet type. */
    public static final Type<PacketDisbandFaction> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("factionfriction", "disband_faction"));

    /** The stream codec used to serialize and deserialize this packet. */
    public static final StreamCodec<FriendlyByteBuf, PacketDisbandFaction> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> PacketDisbandFaction.encode(buf, msg),
            buf -> PacketDisbandFaction.decode(buf));

    /**
     * Returns the unique packet type identifier.
     *
     * @return the {@link #TYPE} constant.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Serializes the packet data into the provided byte buffer for network transmission.
     * (No custom fields need writing since it's a simple action packet).
     *
     * @param buf  The buffer to write data into.
     * @param msg  The packet instance.
     */
    public static void encode(FriendlyByteBuf buf, PacketDisbandFaction msg) {}

    /**
     * Deserializes the packet data from the provided byte buffer.
     *
     * @param buf  The buffer to read data from.
     * @return     A new {@link PacketDisbandFaction} instance.
     */
    public static PacketDisbandFaction decode(FriendlyByteBuf buf) { return new PacketDisbandFaction(); }

    /**
     * Handles the faction disband packet on the server side.
     * <p>
     * Validates the request (player is in a faction, player has CREATOR or LEADER rank,
     * or CO_LEADER in a dictatorship) and calls {@link #disband(ServerPlayer, FactionManager, Faction)}
     * to execute the disbandment.
     * </p>
     *
     * @param msg      The received packet instance.
     * @param context  The network packet context.
     */
    public static void handle(PacketDisbandFaction msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) return;
            FactionManager manager = FactionManager.get(player.getServer());
            Faction faction = manager.getFactionByPlayer(SwitchyIdentity.id(player));
            if (faction == null) return;
            FactionRank rank = faction.getMembers().get(SwitchyIdentity.id(player));
            if (rank != FactionRank.CREATOR && rank != FactionRank.LEADER && (!faction.isDictatorship() || rank != FactionRank.CO_LEADER)) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.disband.no_permission"));
                return;
            }
            disband(player, manager, faction);
        });
    }

    /**
     * Disbands a faction and refreshes its former members' client state.
     * <p>
     * Captures all connected members, executes {@link FactionManager#disbandFaction}, 
     * notifies them, then resyncs their faction data and updates their teams.
     * </p>
     *
     * @param player   The player originating the disband request.
     * @param manager  The faction manager.
     * @param faction  The faction to disband.
     */
    public static void disband(ServerPlayer player, FactionManager manager, Faction faction) {
        MinecraftServer server = player.getServer();
        UUID factionId = faction.getId();
        
        List<ServerPlayer> onlineMembers = new ArrayList<>();
        // Online members are collected before disbandFaction, because the member map may no longer
        // be readable once the faction is gone.
        for (UUID memberId : faction.getMembers().keySet()) {
            ServerPlayer member = SwitchyIdentity.online(server, memberId);
            if (member != null) onlineMembers.add(member);
        }

        // The server is passed along so the manager can act on server-wide state during removal.
        manager.disbandFaction(factionId, server);

        for (ServerPlayer member : onlineMembers) {
            NotificationUtil.send(member, Component.translatable("msg.factionfriction.disband.notify"));
            // The resync and team update run after disbanding, so each client sees that it no
            // longer has a faction.
            ChatEventHandler.syncFactionToClient(member);
            ChatEventHandler.updatePlayerTeam(member);
        }
    }
}
