/*
 * Applies a leader's request to promote, demote or kick a fellow member, who is identified by
 * UUID, with an int action (0, 1 or 2) encoded after it. The handler runs on the server thread and
 * applies a chain of guards in order. The sender must be in a faction and hold LEADER, CO_LEADER
 * or CREATOR. The target must belong to the same faction, must not be CREATOR and must have a
 * greater rank ordinal than the sender. TEAM-tier factions that are not dictatorships may only
 * kick. Promotion and demotion walk a rank ladder, which is shorter in dictatorships, and some
 * ranks have configured caps. After a change the target's team and client state are refreshed if
 * they are online, and the sender receives a fresh member list.
 */
package me.lanralio.factionfriction.network;

import java.util.UUID;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.config.FFConfig;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.event.ChatEventHandler;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.faction.FactionRank;
import me.lanralio.factionfriction.faction.FactionTier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketManageMember implements CustomPacketPayload {
    public static final Type<PacketManageMember> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("factionfriction", "manage_member"));
    public static final StreamCodec<FriendlyByteBuf, PacketManageMember> STREAM_CODEC = StreamCodec.of(
        (buf, msg) -> PacketManageMember.encode(buf, msg),
        buf -> PacketManageMember.decode(buf)
    );

    private final UUID targetUUID;
    private final int action;

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public PacketManageMember(UUID targetUUID, int action) {
        this.targetUUID = targetUUID;
        this.action = action;
    }

    public static void encode(FriendlyByteBuf buf, PacketManageMember msg) {
        buf.writeUUID(msg.targetUUID);
        buf.writeInt(msg.action);
    }

    public static PacketManageMember decode(FriendlyByteBuf buf) {
        return new PacketManageMember(buf.readUUID(), buf.readInt());
    }

    public static void handle(PacketManageMember msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer sender = (ServerPlayer) context.player();
            if (sender == null) return;

            FactionManager manager = FactionManager.get(sender.getServer());
            Faction faction = manager.getFactionByPlayer(SwitchyIdentity.id(sender));

            if (faction == null) return;

            // As in the alliance handler, a sender with no entry in the map has a null rank and is
            // refused.
            FactionRank senderRank = faction.getMembers().get(SwitchyIdentity.id(sender));
            if (senderRank != FactionRank.LEADER && senderRank != FactionRank.CO_LEADER && senderRank != FactionRank.CREATOR) {
                NotificationUtil.send(sender, Component.translatable("msg.factionfriction.manage_member.no_permission"));
                return;
            }

            if (!faction.getMembers().containsKey(msg.targetUUID)) {
                NotificationUtil.send(sender, Component.translatable("msg.factionfriction.manage_member.not_in_faction"));
                return;
            }

            // In the ordinal test below, equal ordinals are refused, so one co-leader cannot
            // promote, demote or kick another.
            FactionRank targetRank = faction.getMembers().get(msg.targetUUID);

            // This is checked before the ordinal test so that the creator gets its own message.
            if (targetRank == FactionRank.CREATOR) {
                NotificationUtil.send(sender, Component.translatable("msg.factionfriction.manage_member.cannot_manage_creator"));
                return;
            }

            // Nobody may manage a member of their own rank or above it.
            if (targetRank.ordinal() <= senderRank.ordinal()) {
                NotificationUtil.send(sender, Component.translatable("msg.factionfriction.manage_member.cannot_manage_higher_rank"));
                return;
            }

            // In a TEAM-tier faction without dictatorship only action 2 (kick) gets past this
            // point; promote and demote are refused here.
            if (faction.getTier() == FactionTier.TEAM && !faction.isDictatorship() && msg.action != 2) {
                NotificationUtil.send(sender, Component.translatable("msg.factionfriction.manage_member.team_ranks_disabled"));
                return;
            }

            MinecraftServer server = sender.getServer();
            // The target is looked up before any change so that a kicked player can still be
            // messaged; it is null when offline, and the messages then call the target "player".
            ServerPlayer target = SwitchyIdentity.online(server, msg.targetUUID);

            if (msg.action == 0) {
                // --- PROMOTE ---
                FactionRank nextRank;
                // The dictatorship ladder has only MEMBER, MILITARY and CO_LEADER: a LANDLORD or a
                // COMMANDER maps to itself and, like a CO_LEADER, gets the already-highest
                // message.
                if (faction.isDictatorship()) {
                    nextRank = targetRank == FactionRank.MEMBER ? FactionRank.MILITARY :
                               targetRank == FactionRank.MILITARY ? FactionRank.CO_LEADER : targetRank;
                } else {
                    nextRank = getNextRank(targetRank);
                }

                if (nextRank == targetRank) {
                    NotificationUtil.send(sender, Component.translatable("msg.factionfriction.manage_member.already_highest_rank"));
                    return;
                }

                // A null cap means the rank has no limit. The count covers members already at
                // nextRank, which never includes the target because its rank differs; for example,
                // with MAX_MILITARY at 3 and three MILITARY members, promoting a fourth is
                // refused.
                Integer cap = getRankCap(nextRank);
                if (cap != null) {
                    long currentCount = faction.getMembers().values().stream().filter(r -> r == nextRank).count();
                    if (currentCount >= cap) {
                        NotificationUtil.send(sender, Component.translatable("msg.factionfriction.manage_member.rank_cap_reached", nextRank.name(), cap));
                        return;
                    }
                }

                faction.getMembers().put(msg.targetUUID, nextRank);
                // The enum name, such as MILITARY, is passed into the message unchanged.
                NotificationUtil.send(sender, Component.translatable("msg.factionfriction.manage_member.promoted_notify_sender", target != null ? target.getName().getString() : "player", nextRank.name()));
                if (target != null) {
                    NotificationUtil.send(target, Component.translatable("msg.factionfriction.manage_member.promoted_notify_target", nextRank.name()));
                    ChatEventHandler.updatePlayerTeam(target);
                }
                manager.setDirty();

            } else if (msg.action == 1) {
                // --- DEMOTE ---
                FactionRank prevRank;
                if (faction.isDictatorship()) {
                    prevRank = targetRank == FactionRank.CO_LEADER ? FactionRank.MILITARY :
                               targetRank == FactionRank.MILITARY ? FactionRank.MEMBER : targetRank;
                } else {
                    prevRank = getPrevRank(targetRank);
                }

                // Unlike the promote branch, this branch does not return, so the sender still
                // receives the member list refresh below.
                if (prevRank == targetRank) {
                    NotificationUtil.send(sender, Component.translatable("msg.factionfriction.manage_member.already_lowest_rank"));
                } else {
                    faction.getMembers().put(msg.targetUUID, prevRank);
                    NotificationUtil.send(sender, Component.translatable("msg.factionfriction.manage_member.demoted_notify_sender", target != null ? target.getName().getString() : "player", prevRank.name()));
                    if (target != null) {
                        NotificationUtil.send(target, Component.translatable("msg.factionfriction.manage_member.demoted_notify_target", prevRank.name()));
                        ChatEventHandler.updatePlayerTeam(target);
                    }
                    manager.setDirty();
                }

            } else if (msg.action == 2) {
                // --- KICK ---
                manager.removeMember(msg.targetUUID, server);
                NotificationUtil.send(sender, Component.translatable("msg.factionfriction.manage_member.kicked_notify_sender", target != null ? target.getName().getString() : "player"));
                if (target != null) {
                    NotificationUtil.send(target, Component.translatable("msg.factionfriction.manage_member.kicked_notify_target", faction.getName()));
                    // The kicked player's client faction data is synced before their team is
                    // updated.
                    ChatEventHandler.syncFactionToClient(target);
                    ChatEventHandler.updatePlayerTeam(target);
                }
                manager.setDirty();
            }
            // The sender's member list is refreshed after the change, as plots and ships do.
            PacketRequestMembers.sendMemberUpdate(sender, 1);
        });
    }

    /**
     * Maps a rank to its configured maximum head count; ranks without a setting, such as MEMBER,
     * return null.
     */
    private static Integer getRankCap(FactionRank rank) {
        return switch (rank) {
            case CO_LEADER -> FFConfig.MAX_CO_LEADERS.get();
            case COMMANDER -> FFConfig.MAX_COMMANDERS.get();
            case MILITARY -> FFConfig.MAX_MILITARY.get();
            case LANDLORD -> FFConfig.MAX_LANDLORDS.get();
            default -> null;
        };
    }

    /**
     * Full ladder for non-dictatorships: MEMBER, LANDLORD, MILITARY, COMMANDER, CO_LEADER.
     * CO_LEADER and any rank off the ladder return themselves, which the caller reads as already
     * highest.
     */
    private static FactionRank getNextRank(FactionRank current) {
        return switch (current) {
            case MEMBER -> FactionRank.LANDLORD;
            case LANDLORD -> FactionRank.MILITARY;
            case MILITARY -> FactionRank.COMMANDER;
            case COMMANDER -> FactionRank.CO_LEADER;
            default -> current;
        };
    }

    /**
     * Mirror of getNextRank: MEMBER and any rank off the ladder return themselves, which the
     * caller reads as already lowest.
     */
    private static FactionRank getPrevRank(FactionRank current) {
        return switch (current) {
            case CO_LEADER -> FactionRank.COMMANDER;
            case COMMANDER -> FactionRank.MILITARY;
            case MILITARY -> FactionRank.LANDLORD;
            case LANDLORD -> FactionRank.MEMBER;
            default -> current;
        };
    }
}
