/*
 * Handles a client request to invite an online player, named by the sender, into the sender's
 * faction. The payload carries only the target name as a UTF string. handle defers all work to the
 * server thread and checks several things in order: that the sender has a faction and an inviting
 * rank, that the target is online and has no faction, and that the faction has room. Only when
 * every check passes does it record the invite in FactionManager, notify both players and send the
 * target a PacketSyncInvite.
 */
package me.lanralio.factionfriction.network;

import java.util.UUID;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.faction.FactionRank;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketInvitePlayer implements CustomPacketPayload {

    public static final Type<PacketInvitePlayer> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("factionfriction", "invite_player"));
    public static final StreamCodec<FriendlyByteBuf, PacketInvitePlayer> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> PacketInvitePlayer.encode(buf, msg),
            buf -> PacketInvitePlayer.decode(buf)
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private final String targetName;

    public PacketInvitePlayer(String targetName) {
        this.targetName = targetName;
    }

    public static void encode(FriendlyByteBuf buffer, PacketInvitePlayer message) {
        buffer.writeUtf(message.targetName);
    }

    public static PacketInvitePlayer decode(FriendlyByteBuf buffer) {
        return new PacketInvitePlayer(buffer.readUtf());
    }

    public static void handle(PacketInvitePlayer msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            if (player == null) return;

            FactionManager mgr = FactionManager.get(player.getServer());
            UUID myId = SwitchyIdentity.id(player);
            Faction myFaction = mgr.getFactionByPlayer(myId);

            if (myFaction == null) return;

            // Any rank other than the three listed, null included, gets the no_permission message
            // and stops the invite.
            FactionRank rank = myFaction.getMembers().get(myId);
            if (rank != FactionRank.LEADER && rank != FactionRank.CO_LEADER && rank != FactionRank.CREATOR) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.invite.no_permission"));
                return;
            }

            // The target is found by exact name among players currently online, so a player who is
            // offline cannot be invited and gets the not_online reply.
            ServerPlayer target = player.getServer().getPlayerList().getPlayerByName(msg.targetName);
            if (target == null) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.invite.not_online", msg.targetName));
                return;
            }

            UUID targetId = SwitchyIdentity.id(target);
            // A target who already belongs to any faction is refused before the member limit is
            // checked.
            if (mgr.getFactionByPlayer(targetId) != null) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.invite.target_has_faction", target.getName().getString()));
                return;
            }
            // Only current members count toward the limit, not pending invites. With a limit of
            // 10, a faction with 10 members is refused and one with 9 goes through.
            int memberLimit = mgr.getMemberLimit(myFaction);
            if (myFaction.getMembers().size() >= memberLimit) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.invite.faction_full", myFaction.getName(), memberLimit));
                return;
            }

            // The invite is stored before any message is sent, so the notifications and the sync
            // packet describe state the manager already holds.
            mgr.invitePlayer(targetId, myFaction.getId());

            // Feedback
            NotificationUtil.send(player, Component.translatable("msg.factionfriction.invite.sent", target.getName().getString()));
            NotificationUtil.send(target, Component.translatable("msg.factionfriction.invite.received", myFaction.getName()));
            
            // Sync the pending invite to the target's client
            FFNetwork.sendToPlayer(target, new PacketSyncInvite(true, myFaction.getName()));
        });
    }
}
