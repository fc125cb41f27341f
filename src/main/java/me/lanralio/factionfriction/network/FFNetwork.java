/*
 * Registers the mod's custom packet payloads with NeoForge and offers small send helpers. register
 * runs during RegisterPayloadHandlersEvent. It binds each payload's TYPE to its STREAM_CODEC and
 * to a lambda that forwards the decoded payload and its context to that class's static handle
 * method. playToClient marks a payload the server sends and the client handles, and playToServer
 * marks the reverse. A payload must be registered here before the send helpers can carry it.
 */
package me.lanralio.factionfriction.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Holds no state and every member is static, so the class is used without instances.
 */
public class FFNetwork {

    /**
     * The registrar exists only inside this call, so every payload registration has to happen here
     * while the event fires.
     */
    public static void register(final RegisterPayloadHandlersEvent event) {
        // Payloads are registered under the mod's namespace. Client and server compare this
        // version string when they connect, so it needs to change whenever any payload's encoding
        // changes.
        final PayloadRegistrar registrar = event.registrar("factionfriction").versioned("1.7.4-profiles");

        // S2C
        registrar.playToClient(PacketOpenShop.TYPE, PacketOpenShop.STREAM_CODEC, (p, c) -> PacketOpenShop.handle(p, c));

        // C2S
        registrar.playToServer(PacketShopAction.TYPE, PacketShopAction.STREAM_CODEC, (p, c) -> PacketShopAction.handle(p, c));
        // PacketCreateFaction is handled on the server, and its codec must decode exactly the
        // bytes the client's encoder writes.
        registrar.playToServer(PacketCreateFaction.TYPE, PacketCreateFaction.STREAM_CODEC, (p, c) -> PacketCreateFaction.handle(p, c));

        // Siren control
        registrar.playToServer(PacketSirenSetManualOverride.TYPE, PacketSirenSetManualOverride.STREAM_CODEC,
                (p, c) -> PacketSirenSetManualOverride.handle(p, c));
        // Siren traffic goes both ways. Manual override and play-pass travel from client to
        // server, while loop control and auto-state changes are pushed from the server to clients.
        registrar.playToServer(PacketSirenPlayPass.TYPE, PacketSirenPlayPass.STREAM_CODEC,
                (p, c) -> PacketSirenPlayPass.handle(p, c));
        registrar.playToClient(PacketSirenLoopControl.TYPE, PacketSirenLoopControl.STREAM_CODEC,
                (p, c) -> PacketSirenLoopControl.handle(p, c));
        registrar.playToClient(PacketSirenAutoStateChange.TYPE, PacketSirenAutoStateChange.STREAM_CODEC,
                (p, c) -> PacketSirenAutoStateChange.handle(p, c));

        // Faction customization
        registrar.playToServer(PacketUpdateFactionCustomization.TYPE, PacketUpdateFactionCustomization.STREAM_CODEC,
                (p, c) -> PacketUpdateFactionCustomization.handle(p, c));

        // Faction sync, claims and map
        registrar.playToClient(PacketSyncFaction.TYPE, PacketSyncFaction.STREAM_CODEC, (p, c) -> PacketSyncFaction.handle(p, c));
        // Batch claims and single-chunk claims are separate payloads, so a multi-chunk selection
        // can travel in one packet instead of many.
        registrar.playToServer(PacketBatchClaims.TYPE, PacketBatchClaims.STREAM_CODEC, (p, c) -> PacketBatchClaims.handle(p, c));
        registrar.playToServer(PacketClaimChunk.TYPE, PacketClaimChunk.STREAM_CODEC, (p, c) -> PacketClaimChunk.handle(p, c));
        // Map data uses a request/reply pair: PacketRequestMap goes to the server, and the
        // matching PacketSyncMap travels back to the client.
        registrar.playToServer(PacketRequestMap.TYPE, PacketRequestMap.STREAM_CODEC, (p, c) -> PacketRequestMap.handle(p, c));
        registrar.playToClient(PacketSyncMap.TYPE, PacketSyncMap.STREAM_CODEC, (p, c) -> PacketSyncMap.handle(p, c));
        registrar.playToServer(PacketUnclaimChunk.TYPE, PacketUnclaimChunk.STREAM_CODEC, (p, c) -> PacketUnclaimChunk.handle(p, c));

        // Faction management
        registrar.playToServer(PacketTierUp.TYPE, PacketTierUp.STREAM_CODEC, (p, c) -> PacketTierUp.handle(p, c));
        registrar.playToServer(PacketAutoBorder.TYPE, PacketAutoBorder.STREAM_CODEC, (p, c) -> PacketAutoBorder.handle(p, c));
        registrar.playToServer(PacketSetRally.TYPE, PacketSetRally.STREAM_CODEC, (p, c) -> PacketSetRally.handle(p, c));
        // Disband and leave are separate payloads, each with its own server-side handle method,
        // rather than one action with a flag.
        registrar.playToServer(PacketDisbandFaction.TYPE, PacketDisbandFaction.STREAM_CODEC, (p, c) -> PacketDisbandFaction.handle(p, c));
        registrar.playToServer(PacketLeaveFaction.TYPE, PacketLeaveFaction.STREAM_CODEC, (p, c) -> PacketLeaveFaction.handle(p, c));

        // Wars
        registrar.playToServer(PacketJustifyWar.TYPE, PacketJustifyWar.STREAM_CODEC, (p, c) -> PacketJustifyWar.handle(p, c));
        registrar.playToServer(PacketStartRaid.TYPE, PacketStartRaid.STREAM_CODEC, (p, c) -> PacketStartRaid.handle(p, c));
        registrar.playToServer(PacketSurrender.TYPE, PacketSurrender.STREAM_CODEC, (p, c) -> PacketSurrender.handle(p, c));
        // All five war actions are client requests. War state returns to clients through the sync
        // payloads registered below them.
        registrar.playToServer(PacketLaunchAttack.TYPE, PacketLaunchAttack.STREAM_CODEC, (p, c) -> PacketLaunchAttack.handle(p, c));
        registrar.playToServer(PacketProposeTreaty.TYPE, PacketProposeTreaty.STREAM_CODEC, (p, c) -> PacketProposeTreaty.handle(p, c));

        // War HUD state and attack glow are registered only as server-to-client payloads, so no
        // client payload here sets them directly.
        registrar.playToClient(PacketSyncWarHud.TYPE, PacketSyncWarHud.STREAM_CODEC, (p, c) -> PacketSyncWarHud.handle(p, c));
        registrar.playToClient(PacketSyncAttackGlow.TYPE, PacketSyncAttackGlow.STREAM_CODEC, (p, c) -> PacketSyncAttackGlow.handle(p, c));

        // Invitations
        registrar.playToServer(PacketInvitePlayer.TYPE, PacketInvitePlayer.STREAM_CODEC, (p, c) -> PacketInvitePlayer.handle(p, c));
        // Invite acceptance and invite checks travel from client to server. PacketSyncInvite is
        // the only invitation payload the server sends to a client.
        registrar.playToServer(PacketAcceptInvite.TYPE, PacketAcceptInvite.STREAM_CODEC, (p, c) -> PacketAcceptInvite.handle(p, c));
        registrar.playToServer(PacketCheckInvite.TYPE, PacketCheckInvite.STREAM_CODEC, (p, c) -> PacketCheckInvite.handle(p, c));
        registrar.playToClient(PacketSyncInvite.TYPE, PacketSyncInvite.STREAM_CODEC, (p, c) -> PacketSyncInvite.handle(p, c));

        // Member management
        registrar.playToServer(PacketManageMember.TYPE, PacketManageMember.STREAM_CODEC, (p, c) -> PacketManageMember.handle(p, c));
        // Member lists use the same request-then-sync pairing as the map: the client asks, and the
        // server pushes PacketSyncMembers.
        registrar.playToServer(PacketRequestMembers.TYPE, PacketRequestMembers.STREAM_CODEC, (p, c) -> PacketRequestMembers.handle(p, c));
        registrar.playToClient(PacketSyncMembers.TYPE, PacketSyncMembers.STREAM_CODEC, (p, c) -> PacketSyncMembers.handle(p, c));

        // Announcements, plots, capital and chat
        registrar.playToServer(PacketAnnounce.TYPE, PacketAnnounce.STREAM_CODEC, (p, c) -> PacketAnnounce.handle(p, c));
        // Plot assignment and unassignment are distinct payloads, and capital designation and
        // faction chat are also sent by the client.
        registrar.playToServer(PacketAssignPlot.TYPE, PacketAssignPlot.STREAM_CODEC, (p, c) -> PacketAssignPlot.handle(p, c));
        registrar.playToServer(PacketUnassignPlot.TYPE, PacketUnassignPlot.STREAM_CODEC, (p, c) -> PacketUnassignPlot.handle(p, c));
        registrar.playToServer(PacketDesignateCapital.TYPE, PacketDesignateCapital.STREAM_CODEC, (p, c) -> PacketDesignateCapital.handle(p, c));
        registrar.playToServer(PacketFactionChat.TYPE, PacketFactionChat.STREAM_CODEC, (p, c) -> PacketFactionChat.handle(p, c));

        // Diplomacy
        registrar.playToServer(PacketDiplomaticMessage.TYPE, PacketDiplomaticMessage.STREAM_CODEC, (p, c) -> PacketDiplomaticMessage.handle(p, c));
        registrar.playToServer(PacketManageAlliance.TYPE, PacketManageAlliance.STREAM_CODEC, (p, c) -> PacketManageAlliance.handle(p, c));
        // Diplomacy views and the faction list each pair a client request with a server-to-client
        // sync payload.
        registrar.playToServer(PacketRequestDiplomacy.TYPE, PacketRequestDiplomacy.STREAM_CODEC, (p, c) -> PacketRequestDiplomacy.handle(p, c));
        registrar.playToClient(PacketSyncDiplomacy.TYPE, PacketSyncDiplomacy.STREAM_CODEC, (p, c) -> PacketSyncDiplomacy.handle(p, c));

        // Diplomacy inbox
        registrar.playToServer(PacketRespondDiplomacy.TYPE, PacketRespondDiplomacy.STREAM_CODEC, (p, c) -> PacketRespondDiplomacy.handle(p, c));
        registrar.playToServer(PacketRequestFactionList.TYPE, PacketRequestFactionList.STREAM_CODEC, (p, c) -> PacketRequestFactionList.handle(p, c));
        registrar.playToClient(PacketSyncFactionList.TYPE, PacketSyncFactionList.STREAM_CODEC, (p, c) -> PacketSyncFactionList.handle(p, c));
        registrar.playToServer(PacketDismissMessage.TYPE, PacketDismissMessage.STREAM_CODEC, (p, c) -> PacketDismissMessage.handle(p, c));

        // Bulk unclaim-all + the full-server claim-data push.
        registrar.playToServer(PacketUnclaimAllChunks.TYPE, PacketUnclaimAllChunks.STREAM_CODEC, (p, c) -> PacketUnclaimAllChunks.handle(p, c));
        // Unlike PacketSyncMap, which answers a map request, this payload has no request partner
        // registered in this method.
        registrar.playToClient(PacketSyncAllClaims.TYPE, PacketSyncAllClaims.STREAM_CODEC, (p, c) -> PacketSyncAllClaims.handle(p, c));
        // Teammates sync, S2C.
        registrar.playToClient(PacketSyncTeammates.TYPE, PacketSyncTeammates.STREAM_CODEC, (p, c) -> PacketSyncTeammates.handle(p, c));

        // Admin wars
        registrar.playToServer(PacketRequestAdminWars.TYPE, PacketRequestAdminWars.STREAM_CODEC, (p, c) -> PacketRequestAdminWars.handle(p, c));
        // Admin war review is a three-step exchange: request the list, receive
        // PacketSyncAdminWars, then send a decision back to the server.
        registrar.playToClient(PacketSyncAdminWars.TYPE, PacketSyncAdminWars.STREAM_CODEC, (p, c) -> PacketSyncAdminWars.handle(p, c));
        registrar.playToServer(PacketAdminWarDecision.TYPE, PacketAdminWarDecision.STREAM_CODEC, (p, c) -> PacketAdminWarDecision.handle(p, c));

        // Operations, drafts and ships
        registrar.playToServer(PacketOperationAction.TYPE, PacketOperationAction.STREAM_CODEC, (p, c) -> PacketOperationAction.handle(p, c));
        // Operation actions, operation support and draft launches are each their own
        // client-to-server payload with its own handler.
        registrar.playToServer(PacketOperationSupport.TYPE, PacketOperationSupport.STREAM_CODEC, (p, c) -> PacketOperationSupport.handle(p, c));
        registrar.playToServer(PacketLaunchDraft.TYPE, PacketLaunchDraft.STREAM_CODEC, (p, c) -> PacketLaunchDraft.handle(p, c));
        // Ships and operation plots each follow a request, sync, manage pattern: fetch the list,
        // receive it from the server, then send changes back.
        registrar.playToServer(PacketRequestShips.TYPE, PacketRequestShips.STREAM_CODEC, (p, c) -> PacketRequestShips.handle(p, c));
        registrar.playToClient(PacketSyncShips.TYPE, PacketSyncShips.STREAM_CODEC, (p, c) -> PacketSyncShips.handle(p, c));
        registrar.playToServer(PacketManageShip.TYPE, PacketManageShip.STREAM_CODEC, (p, c) -> PacketManageShip.handle(p, c));

        // Operation plots
        registrar.playToServer(PacketRequestPlots.TYPE, PacketRequestPlots.STREAM_CODEC, (p, c) -> PacketRequestPlots.handle(p, c));
        registrar.playToClient(PacketSyncPlots.TYPE, PacketSyncPlots.STREAM_CODEC, (p, c) -> PacketSyncPlots.handle(p, c));
        registrar.playToServer(PacketManagePlot.TYPE, PacketManagePlot.STREAM_CODEC, (p, c) -> PacketManagePlot.handle(p, c));

        // Notifications
        registrar.playToClient(PacketNotification.TYPE, PacketNotification.STREAM_CODEC, (p, c) -> PacketNotification.handle(p, c));
    }

    // ── Send helpers ─────────────────────────────────────────────────────────

    public static void sendToServer(CustomPacketPayload payload) {
        // For client code sending one of the playToServer payloads registered above.
        PacketDistributor.sendToServer(payload);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // For server code. Delivers a playToClient payload to this single player's connection, and
        // NotificationUtil routes its notifications through here.
        PacketDistributor.sendToPlayer(player, payload);
    }

    public static void sendToAll(CustomPacketPayload payload) {
        // Broadcasts the payload to every player connected to the running server instead of to one
        // chosen player.
        PacketDistributor.sendToAllPlayers(payload);
    }
}
