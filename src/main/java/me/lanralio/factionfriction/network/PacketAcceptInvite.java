/*
 * Handles a client's request to accept its pending faction invite. The payload carries no data, so
 * the invite stored under the player's identity decides which faction is joined. handle queues
 * accept on the server thread. accept checks, in this order, that an invite exists, that its
 * faction still exists, that the player has no faction yet, and that the faction is below its
 * member cap; each refusal tells the client no invite is pending. On success it adds the member,
 * clears the invite, notifies the other online members and refreshes the joiner's client faction
 * data and team.
 */
package me.lanralio.factionfriction.network;

import java.util.UUID;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.event.ChatEventHandler;
import me.lanralio.factionfriction.faction.Faction;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketAcceptInvite implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PacketAcceptInvite> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("factionfriction", "accept_invite"));
    public static final StreamCodec<FriendlyByteBuf, PacketAcceptInvite> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> encode(buf, msg),
            buf -> decode(buf)
    );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Nothing is written or read, so the payload is empty on the wire and decode just builds a
     * fresh instance.
     */
    public static void encode(FriendlyByteBuf buf, PacketAcceptInvite msg) {}
    public static PacketAcceptInvite decode(FriendlyByteBuf buf) { return new PacketAcceptInvite(); }

    public static void handle(PacketAcceptInvite msg, IPayloadContext context) {
        // enqueueWork moves the faction changes off the network thread and onto the main server
        // thread.
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player != null) accept(player);
        });
    }

    /**
     * Returns true only when the player was actually added; it is public, so callers outside the
     * packet path can use the same checks.
     */
    public static boolean accept(ServerPlayer player) {
        FactionManager manager = FactionManager.get(player.getServer());

        // SwitchyIdentity.id is the key for invites, membership and ranks throughout, rather than
        // the raw player UUID.
        UUID inviteFaction = manager.getInvite(SwitchyIdentity.id(player));
        if (inviteFaction == null) {
            syncInviteCleared(player);
            NotificationUtil.send(player, Component.translatable("msg.factionfriction.accept_invite.no_invites"));
            return false;
        }

        Faction faction = manager.getFactionById(inviteFaction);
        // The invite names a faction that no longer exists, so the stale invite is dropped and
        // later accepts do not hit it again.
        if (faction == null) {
            manager.removeInvite(SwitchyIdentity.id(player));
            syncInviteCleared(player);
            NotificationUtil.send(player, Component.translatable("msg.factionfriction.accept_invite.no_invites"));
            return false;
        }

        Faction currentFaction = manager.getFactionByPlayer(SwitchyIdentity.id(player));
        // A player already in a faction has the invite consumed rather than kept for later.
        if (currentFaction != null) {
            manager.removeInvite(SwitchyIdentity.id(player));
            syncInviteCleared(player);
            NotificationUtil.send(player, Component.translatable("msg.factionfriction.accept_invite.already_in_faction"));
            return false;
        }

        // Re-check the member limit at accept time
        int cap = manager.getMemberLimit(faction);
        // With a cap of 5, a faction of 5 members is refused (5 >= 5), while a faction of 4 passes
        // and reaches 5 after the join.
        if (faction.getMembers().size() >= cap) {
            manager.removeInvite(SwitchyIdentity.id(player));
            syncInviteCleared(player);
            NotificationUtil.send(player, Component.translatable("msg.factionfriction.invite.faction_full", faction.getName(), cap));
            return false;
        }

        // If addMember refuses, this returns false with the invite left in place and no message or
        // client sync.
        if (!manager.addMember(SwitchyIdentity.id(player), inviteFaction)) return false;
        manager.removeInvite(SwitchyIdentity.id(player));
        syncInviteCleared(player);
        NotificationUtil.send(player, Component.translatable("msg.factionfriction.accept_invite.joined", faction.getName()));

        MinecraftServer server = player.getServer();
        // The member set is read after addMember, so the joiner is in it and the equals check
        // skips them; members who are not online are not notified.
        for (UUID memberId : faction.getMembers().keySet()) {
            if (!memberId.equals(SwitchyIdentity.id(player))) {
                ServerPlayer member = SwitchyIdentity.online(server, memberId);
                if (member != null) {
                    NotificationUtil.send(member, Component.translatable("msg.factionfriction.accept_invite.member_joined_notify", player.getName().getString()));
                }
            }
        }

        // Runs after the membership change so the client's faction view and team reflect the new
        // faction.
        ChatEventHandler.syncFactionToClient(player);
        ChatEventHandler.updatePlayerTeam(player);

        return true;
    }

    private static void syncInviteCleared(ServerPlayer player) {
        // false with an empty string tells the client that no invite is pending.
        FFNetwork.sendToPlayer(player, new PacketSyncInvite(false, ""));
    }
}
