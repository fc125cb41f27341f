/*
 * Keeps the client's copy of faction state in static fields: map center, server rules, the
 * player's own faction, rank and stats, invite, ships, plots, diplomacy requests and conflict
 * data. Each setter replaces its whole group at once, and the getters return the stored values and
 * lists directly without copying. The permission methods combine faction tier, government type and
 * rank to decide what the client may offer. A setFactionData call with has false wipes every
 * faction-bound group, so it also erases ship, plot, member or conflict data that was set before
 * it.
 */
package me.lanralio.factionfriction.data;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.lanralio.factionfriction.client.MapChunkData;
import me.lanralio.factionfriction.faction.FactionGovernment;
import me.lanralio.factionfriction.faction.FactionRank;
import me.lanralio.factionfriction.faction.FactionTier;

public class ClientFactionData {

    // MAP DATA
    private static int mapCenterX;
    private static int mapCenterZ;
    /**
     * Starts false and only setMapCenter sets it true, so readers should check mapReady before
     * trusting the center coordinates.
     */
    private static boolean mapReady = false;

    public static int mapCenterX() { return mapCenterX; }
    public static int mapCenterZ() { return mapCenterZ; }
    public static boolean mapReady() { return mapReady; }

    /**
     * Only the flag drops; mapCenterX and mapCenterZ keep their old values until the next
     * setMapCenter.
     */
    public static void invalidateMap() { mapReady = false; }

    public static void setMapCenter(int x, int z) {
        mapCenterX = x; mapCenterZ = z; mapReady = true;
    }

    // SERVER RULES
    private static int capitalSize = 4;
    private static boolean capitalsProtected = false;
    private static FactionGovernment government = FactionGovernment.HIERARCHICAL;

    public static int getCapitalSize() { return capitalSize; }
    public static boolean capitalsProtected() { return capitalsProtected; }
    public static FactionGovernment getGovernment() { return government; }

    /**
     * All three rules change together, and the permission methods below read government on every
     * call, so their answers change as soon as this returns.
     */
    public static void setRules(int size, boolean protectedCaps, FactionGovernment type) {
        capitalSize = size;
        capitalsProtected = protectedCaps;
        government = type;
    }

    // FACTION DATA
    private static boolean hasFaction = false;
    /**
     * An empty name and slug, the TEAM tier and color 0xFFFFFF are the values shown while
     * hasFaction is false, unless the server sends others.
     */
    private static String factionName = "";
    private static String factionSlug = "";
    private static FactionTier factionTier = FactionTier.TEAM;
    private static int factionColor = 0xFFFFFF;

    public static boolean hasFaction() { return hasFaction; }
    public static String getFactionName() { return factionName; }
    public static String getFactionSlug() { return factionSlug; }
    public static FactionTier getFactionTier() { return factionTier; }
    public static int getFactionColor() { return factionColor; }
    
    /**
     * Invite state is kept apart from faction state: only setInviteData writes it, and leaving a
     * faction does not reset it.
     */
    private static boolean hasInvite = false;
    private static String inviteFactionName = "";

    public static boolean hasInvite() { return hasInvite; }
    public static String getInviteFactionName() { return inviteFactionName; }
    
    // Stats Data
    private static int kills = 0;
    private static int landGained = 0;
    private static int landLost = 0;
    private static int memberCount = 0;
    private static int claimCount = 0;

    public static int getKills() { return kills; }
    public static int getLandGained() { return landGained; }
    public static int getLandLost() { return landLost; }
    public static int getMemberCount() { return memberCount; }
    public static int getClaimCount() { return claimCount; }

    // Rank Data
    private static FactionRank myRank = FactionRank.MEMBER;
    public static FactionRank getMyRank() { return myRank; }

    // Updates rank and stats; leaving a faction clears all faction-bound client state
    public static void setFactionData(boolean has, String name, String slug, FactionTier tier, int color, int k, int lg, int ll, int mc, int cc, FactionRank rank) {
        hasFaction = has;
        factionName = name;
        factionSlug = slug;
        factionTier = tier;
        factionColor = color;
        kills = k;
        landGained = lg;
        landLost = ll;
        memberCount = mc;
        claimCount = cc;
        myRank = rank;
        // On leaving, each list is swapped for a new empty one rather than cleared, so a list
        // obtained earlier from a getter keeps its old contents. Counters and flags go back to
        // their field defaults, including "NONE" for conflictType and operationState. Rank, stats,
        // invite and server rules are not reset here.
        if (!has) {
            invalidateMap();
            nearbyClaims = new ArrayList<>();
            members = new ArrayList<>();
            ships = new ArrayList<>();
            shipMembers = new ArrayList<>();
            personalShipCount = 0;
            factionShipCount = 0;
            shipLimit = 0;
            canManageFactionShips = false;
            plots = new ArrayList<>();
            plotMembers = new ArrayList<>();
            canManagePlots = false;
            diplomacyRequests = new ArrayList<>();
            conflictType = "NONE";
            conflictEnemy = "";
            justificationReadyTime = 0;
            awaitingAdminApproval = false;
            operationName = "";
            operationState = "NONE";
            incomingOperation = false;
            operationTargets = 0;
            hasOperationDraft = false;
            conflictHistory = new ArrayList<>();
        }
    }

    public static void setInviteData(boolean has, String name) {
        hasInvite = has;
        inviteFactionName = name;
    }
    
    public static void setConflictData(String type, String enemy, long readyTime, boolean awaitingAdmin,
            String opName, String opState, boolean incomingOp, int targetCount, boolean hasDraft,
            List<String> history) {
        conflictType = type;
        conflictEnemy = enemy;
        justificationReadyTime = readyTime;
        awaitingAdminApproval = awaitingAdmin;
        operationName = opName;
        operationState = opState;
        incomingOperation = incomingOp;
        operationTargets = targetCount;
        hasOperationDraft = hasDraft;
        // History is copied, so later edits to the caller's list do not reach the cache; a null
        // history makes the ArrayList constructor throw. The other conflict values are stored
        // exactly as given.
        conflictHistory = new ArrayList<>(history);
    }

    // MAP HOLOGRAPHIC DATA
    private static List<MapChunkData> nearbyClaims = new ArrayList<>();

    public static void setNearbyClaims(List<MapChunkData> claims) {
        // Unlike the ship and plot setters, the caller's list itself is stored, so any later
        // change the caller makes to it is visible through getNearbyClaims.
        nearbyClaims = claims;
    }

    public static List<MapChunkData> getNearbyClaims() {
        return nearbyClaims;
    }

    // MEMBER LIST DATA
    public static void setMemberList(List<String> list) {
        // Stores the given list without copying, the same as setNearbyClaims.
        members = list;
    }

    public static List<String> getMemberList() {
        return members;
    }
    
    private static List<String> members = new ArrayList<>();

    /**
     * The records keep allowedPlayers exactly as passed, so an entry shares that list with whoever
     * built it.
     */
    public record ShipEntry(UUID id, String name, UUID ownerId, String ownerName, int ownerColor, boolean personal, boolean editable, List<UUID> allowedPlayers) {}
    public record PermissionMember(UUID id, String name) {}
    public record PlotEntry(long chunk, int x, int z, UUID ownerId, String ownerName, boolean editable, List<UUID> allowedPlayers) {}

    private static List<ShipEntry> ships = new ArrayList<>();
    private static List<PermissionMember> shipMembers = new ArrayList<>();
    private static int personalShipCount = 0;
    private static int factionShipCount = 0;
    private static int shipLimit = 0;
    private static boolean canManageFactionShips = false;
    private static List<PlotEntry> plots = new ArrayList<>();
    private static List<PermissionMember> plotMembers = new ArrayList<>();
    private static boolean canManagePlots = false;

    /**
     * Both lists get a shallow copy. The counts and the limit are stored as sent, not worked out
     * from the list, so they can differ from ships.size().
     */
    public static void setShipData(List<ShipEntry> list, List<PermissionMember> members, int personalCount, int factionCount, int limit, boolean canManageFaction) {
        ships = new ArrayList<>(list);
        shipMembers = new ArrayList<>(members);
        personalShipCount = personalCount;
        factionShipCount = factionCount;
        shipLimit = limit;
        canManageFactionShips = canManageFaction;
    }

    /**
     * These return the live internal lists; a caller that edits one changes the cache until the
     * next setShipData or setPlotData.
     */
    public static List<ShipEntry> getShips() { return ships; }
    public static List<PermissionMember> getShipMembers() { return shipMembers; }
    public static int getPersonalShipCount() { return personalShipCount; }
    public static int getFactionShipCount() { return factionShipCount; }
    public static int getShipLimit() { return shipLimit; }
    public static boolean canManageFactionShips() { return canManageFactionShips; }

    public static void setPlotData(List<PlotEntry> list, List<PermissionMember> members, boolean canManage) {
        plots = new ArrayList<>(list);
        plotMembers = new ArrayList<>(members);
        canManagePlots = canManage;
    }

    public static List<PlotEntry> getPlots() { return plots; }
    public static List<PermissionMember> getPlotMembers() { return plotMembers; }
    public static boolean canManagePlots() { return canManagePlots; }

    // --- PERMISSION METHODS ---
    public static boolean canAccessWarMenu() {
        // Example: a COMMANDER in a TEAM tier faction under HIERARCHICAL gets false. The same rank
        // gets true in a higher tier, or in a TEAM under DICTATORSHIP.
        if (factionTier == FactionTier.TEAM && government != FactionGovernment.DICTATORSHIP) {
            // Non-dictatorship teams: only Creator and Leader
            return myRank == FactionRank.CREATOR || myRank == FactionRank.LEADER;
        }
        return myRank == FactionRank.CREATOR || myRank == FactionRank.LEADER || myRank == FactionRank.CO_LEADER
                || myRank == FactionRank.COMMANDER || myRank == FactionRank.MILITARY;
    }

    public static boolean isLeadership() {
        return myRank == FactionRank.CREATOR || myRank == FactionRank.LEADER || myRank == FactionRank.CO_LEADER;
    }

    public static boolean isOwner() {
        // CO_LEADER counts as an owner only under DICTATORSHIP; CREATOR and LEADER count under any
        // government.
        return myRank == FactionRank.CREATOR || myRank == FactionRank.LEADER ||
                (government == FactionGovernment.DICTATORSHIP && myRank == FactionRank.CO_LEADER);
    }

    public static boolean canManageLand() {
        // For TEAM tier, DICTATORSHIP allows the three leadership ranks, and any other government
        // allows only what isOwner allows. Under HIERARCHICAL that is CREATOR and LEADER, so a
        // CO_LEADER gets false. Higher tiers also let LANDLORD manage land.
        if (factionTier == FactionTier.TEAM) return government == FactionGovernment.DICTATORSHIP ? isLeadership() : isOwner();
        return isLeadership() || myRank == FactionRank.LANDLORD;
    }

    public static boolean canSendDiplomacy() {
        // Uses the same TEAM tier rule as canManageLand; higher tiers let COMMANDER send diplomacy
        // instead of LANDLORD.
        if (factionTier == FactionTier.TEAM) return government == FactionGovernment.DICTATORSHIP ? isLeadership() : isOwner();
        return isLeadership() || myRank == FactionRank.COMMANDER;
    }

    private static List<String> diplomacyRequests = new ArrayList<>();
    /**
     * The given list is stored as is. Leaving a faction swaps in a new empty list.
     */
    public static void setDiplomacyRequests(List<String> r) { diplomacyRequests = r; }
    public static List<String> getDiplomacyRequests() { return diplomacyRequests; }

    /**
     * "NONE" is the no-conflict value for conflictType and operationState, and setFactionData
     * restores it on leaving.
     */
    private static String conflictType = "NONE";
    private static String conflictEnemy = "";
    private static long justificationReadyTime = 0;
    private static boolean awaitingAdminApproval = false;
    private static String operationName = "";
    private static String operationState = "NONE";
    private static boolean incomingOperation = false;
    private static int operationTargets = 0;
    private static boolean hasOperationDraft = false;
    private static List<String> conflictHistory = new ArrayList<>();

    public static String getConflictType() { return conflictType; }
    public static String getConflictEnemy() { return conflictEnemy; }
    public static long getJustificationReadyTime() { return justificationReadyTime; }
    public static boolean isAwaitingAdminApproval() { return awaitingAdminApproval; }
    public static String getOperationName() { return operationName; }
    public static String getOperationState() { return operationState; }
    public static boolean isIncomingOperation() { return incomingOperation; }
    public static int getOperationTargets() { return operationTargets; }
    public static boolean hasOperationDraft() { return hasOperationDraft; }
    public static List<String> getConflictHistory() { return conflictHistory; }
}
