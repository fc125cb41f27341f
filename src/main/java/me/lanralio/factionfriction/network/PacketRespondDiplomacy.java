/*
 * Applies a faction leader's answer to a pending alliance, peace or raid-peace request. On the
 * server thread, handle requires the sender to hold LEADER, CO_LEADER or CREATOR rank and the
 * named target faction to exist. It also requires a matching pending request, which is consumed
 * whether the answer is accept or decline. An accepted alliance adds each faction to the other's
 * allies. An accepted peace logs history on both sides, resets both war states, clears both war
 * HUDs and resyncs both factions' members. Declines notify only the responder; an unrecognised
 * type string changes nothing.
 */
package me.lanralio.factionfriction.network;

import java.util.UUID;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.event.ChatEventHandler;
import me.lanralio.factionfriction.event.WarTickHandler;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.faction.FactionRank;
import me.lanralio.factionfriction.faction.WarData;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketRespondDiplomacy implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PacketRespondDiplomacy> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("factionfriction", "respond_diplomacy")
    );

    public static final StreamCodec<FriendlyByteBuf, PacketRespondDiplomacy> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> PacketRespondDiplomacy.encode(buf, msg),
            buf -> PacketRespondDiplomacy.decode(buf)
    );

    // Type: "ALLIANCE", "PEACE", or "RAID_PEACE"
    private final String type;
    private final String targetName;
    private final boolean accept;

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public PacketRespondDiplomacy(String type, String targetName, boolean accept) {
        this.type = type;
        this.targetName = targetName;
        this.accept = accept;
    }

    public static void encode(FriendlyByteBuf buf, PacketRespondDiplomacy msg) {
        // encode writes type, then target name, then accept; decode reads them back in that same
        // order.
        buf.writeUtf(msg.type);
        buf.writeUtf(msg.targetName);
        buf.writeBoolean(msg.accept);
    }

    public static PacketRespondDiplomacy decode(FriendlyByteBuf buf) {
        return new PacketRespondDiplomacy(buf.readUtf(), buf.readUtf(), buf.readBoolean());
    }

    public static void handle(PacketRespondDiplomacy msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) return;

            FactionManager manager = FactionManager.get(player.getServer());

            Faction myFaction = manager.getFactionByPlayer(SwitchyIdentity.id(player));
            if (myFaction == null) return;

            FactionRank rank = myFaction.getMembers().get(SwitchyIdentity.id(player));
            // LANDLORD and any other rank are rejected here, so this check is narrower than the
            // plot-management rank set.
            if (rank != FactionRank.LEADER && rank != FactionRank.CO_LEADER && rank != FactionRank.CREATOR) return;

            // The target is resolved by name, and a name matching no faction drops the response
            // without any message.
            Faction targetFaction = manager.getFactionByName(msg.targetName);
            if (targetFaction == null) return;

            MinecraftServer server = player.getServer();

            // --- ALLIANCE ---
            if (msg.type.equals("ALLIANCE")) {
                // Must actually have a pending incoming alliance request
                if (!myFaction.getIncomingAllianceRequests().contains(targetFaction.getId())) return;
                // The request is removed before the accept flag is checked, so a declined request
                // cannot be answered again.
                myFaction.getIncomingAllianceRequests().remove(targetFaction.getId());

                if (msg.accept) {
                    // Both allies sets are updated, which keeps the alliance symmetric.
                    myFaction.getAllies().add(targetFaction.getId());
                    targetFaction.getAllies().add(myFaction.getId());
                    notifyFaction(server, myFaction,
                            Component.translatable("msg.factionfriction.respond_diplomacy.alliance_formed", targetFaction.getName()));
                    notifyFaction(server, targetFaction,
                            Component.translatable("msg.factionfriction.respond_diplomacy.alliance_formed", myFaction.getName()));
                } else {
                    // A decline tells only the responding player; the requesting faction gets no
                    // message here.
                    NotificationUtil.send(player,
                            Component.translatable("msg.factionfriction.respond_diplomacy.alliance_declined", targetFaction.getName()));
                }
                // Marking the manager dirty lets the changed request and ally sets be saved.
                manager.setDirty();

                // --- PEACE / RAID PEACE ---
            } else if (msg.type.equals("PEACE") || msg.type.equals("RAID_PEACE")) {
                WarData myWar = myFaction.getWarData();

                // Must actually have a pending incoming peace request, from the faction at war with us
                if (!myWar.incomingPeaceRequest || !targetFaction.getId().equals(myWar.enemyFactionId)) return;
                // The flag is cleared before the accept check, so both accept and decline consume
                // the request.
                myWar.incomingPeaceRequest = false;

                if (msg.accept) {
                    // Treated as a raid ending if requested as such or if a raid is active
                    boolean raidPeace = msg.type.equals("RAID_PEACE") || myWar.isRaidActive;

                    String myName = myFaction.getName();
                    String enemyName = targetFaction.getName();

                    myFaction.addConflictHistory((raidPeace ? "Raid ended by agreement with " : "White peace signed with ") + enemyName);
                    targetFaction.addConflictHistory((raidPeace ? "Raid ended by agreement with " : "White peace signed with ") + myName);

                    // Reset both sides' war state
                    myWar.reset();
                    targetFaction.getWarData().reset();
                    manager.setDirty();

                    notifyFaction(server, myFaction,
                            Component.translatable(raidPeace ? "msg.factionfriction.respond_diplomacy.raid_ended"
                                    : "msg.factionfriction.respond_diplomacy.peace_signed", enemyName));
                    notifyFaction(server, targetFaction,
                            Component.translatable(raidPeace ? "msg.factionfriction.respond_diplomacy.raid_ended"
                                    : "msg.factionfriction.respond_diplomacy.peace_signed", myName));

                    // Clear both sides' war HUD
                    WarTickHandler.sendHudClear(server, myFaction, targetFaction);

                    // The resync runs after the war state is reset, so the snapshots pushed to
                    // members show the war as over.
                    syncFaction(server, myFaction);
                    syncFaction(server, targetFaction);
                } else {
                    NotificationUtil.send(player,
                            Component.translatable("msg.factionfriction.respond_diplomacy.peace_declined", targetFaction.getName()));
                }

                manager.setDirty();
            }
        });
    }

    // Sends a notification to every online member of a faction.
    private static void notifyFaction(MinecraftServer server, Faction faction, Component message) {
        // Member ids are resolved through SwitchyIdentity.online, and members for whom it returns
        // null are skipped.
        for (UUID memberId : faction.getMembers().keySet()) {
            ServerPlayer member = SwitchyIdentity.online(server, memberId);
            if (member != null) NotificationUtil.send(member, message);
        }
    }

    // Pushes a fresh faction data snapshot to every online member so the client screen reflects the new state.
    private static void syncFaction(MinecraftServer server, Faction faction) {
        // Only members who resolve to an online player are resynced; the rest are skipped.
        for (UUID id : faction.getMembers().keySet()) {
            ServerPlayer player = SwitchyIdentity.online(server, id);
            if (player != null) {
                ChatEventHandler.syncFactionToClient(player);
            }
        }
    }
}
