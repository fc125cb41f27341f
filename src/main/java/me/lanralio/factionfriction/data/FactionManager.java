/*
 * Keeps all faction-related world state in one saved-data object: factions, who belongs to which,
 * chunk and ship claims, invites, the ritual outcome and per-profile player identities. The
 * faction map is the primary store; the player, name, slug and chunk maps are indexes that load
 * rebuilds from the factions and that every mutating method updates together with them. Each
 * change calls setDirty so the server later writes the state through save. Disbanding cascades
 * through other factions' war data, ship claims and invites before notifying online players. Name
 * and slug keys are lowercased, so those lookups ignore case.
 */
package me.lanralio.factionfriction.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.lanralio.factionfriction.config.FFConfig;
import me.lanralio.factionfriction.event.ChatEventHandler;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.faction.FactionGovernment;
import me.lanralio.factionfriction.faction.FactionRank;
import me.lanralio.factionfriction.faction.FactionTier;
import me.lanralio.factionfriction.faction.OperationData;
import me.lanralio.factionfriction.util.WarNetworkUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Extends SavedData so the server persists it through save whenever setDirty was called after the
 * last write.
 */
public class FactionManager extends SavedData {

    private static final String DATA_NAME = "factionfriction_data";
    /**
     * The constructor builds an empty manager for a world without stored data, and load rebuilds
     * one from the saved tag; the third argument is passed as null.
     */
    private static final Factory<FactionManager> FACTORY = new Factory<>(FactionManager::new, FactionManager::load, null);

    /**
     * Primary store keyed by faction id; the index maps below only hold ids that point into it.
     */
    private final Map<UUID, Faction> factions = new HashMap<>();
    /**
     * Player (or profile identity) to faction id; filled from member lists at load and kept in
     * step by create, add, remove and disband.
     */
    private final Map<UUID, UUID> playerFactionMap = new HashMap<>();
    /**
     * Lowercased faction name to id, which makes name lookups and taken-checks case-insensitive.
     */
    private final Map<String, UUID> factionNames = new HashMap<>();
    /**
     * Lowercased slug to id, used the same way as the name index.
     */
    private final Map<String, UUID> factionSlugs = new HashMap<>();
    /**
     * Chunk packed with ChunkPos.toLong to owning faction id; rebuilt from each faction's claimed
     * chunks at load.
     */
    private final Map<Long, UUID> chunkOwnerMap = new HashMap<>();
    /**
     * Invited player to faction, one pending invite per player; save does not write this map, so
     * invites last only while the server runs.
     */
    private final Map<UUID, UUID> pendingInvites = new HashMap<>();
    /**
     * Ship id to owning faction; a ship counts as claimed only while it has an entry here, and the
     * claimer, name and permission maps are cleared together with it.
     */
    private final Map<UUID, UUID> shipOwnerMap = new HashMap<>();
    private final Map<UUID, UUID> shipClaimers = new HashMap<>();
    private final Map<UUID, String> shipNames = new HashMap<>();
    /**
     * Extra players allowed to use a ship besides its claimer and faction managers; empty sets are
     * removed rather than kept.
     */
    private final Map<UUID, Set<UUID>> shipPermissions = new HashMap<>();
    /**
     * Players who began the ritual while no winner existed; cleared as soon as one of them
     * completes it.
     */
    private final Set<UUID> ritualParticipants = new HashSet<>();
    /**
     * Account UUID to profile name to identity UUID; the identity is the id the rest of the
     * manager treats as the player.
     */
    private final Map<UUID, Map<String, UUID>> profileIdentities = new HashMap<>();
    /**
     * Identity to display label of the form "name [profile]".
     */
    private final Map<UUID, String> profileNames = new HashMap<>();

    /**
     * First participant to complete the ritual; once set, both beginRitual and completeRitual
     * refuse.
     */
    private UUID ritualWinner;
    /**
     * Once true, getPendingRitualWinner reports no winner even though ritualWinner stays stored.
     */
    private boolean ritualRewardDelivered;

    /**
     * Stored on the overworld's data storage, so every dimension shares this one instance;
     * computeIfAbsent loads it from disk or creates it on first access.
     */
    public static FactionManager get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    /**
     * The first profile seen for an account reuses the account UUID as its identity, and each
     * later new profile gets a random UUID. For example, account A first calling with profile
     * "main" gets identity A; a later call with "alt" gets a fresh random R. The label is rebuilt
     * on every call and marks the data dirty only when it differs.
     */
    public UUID profileIdentity(UUID account, String profile, String playerName) {
        // Must be read before computeIfAbsent below, which inserts the account and would make
        // every account look known.
        boolean wasNewAccount = !profileIdentities.containsKey(account);
        Map<String, UUID> profiles = profileIdentities.computeIfAbsent(
                account,
                ignored -> new HashMap<>()
        );
        UUID identity = profiles.get(profile);
        if (identity == null) {
            identity = wasNewAccount ? account : UUID.randomUUID();
            profiles.put(profile, identity);
            setDirty();
        }
        String label = playerName + " [" + profile + "]";
        // put returns the previous label (null the first time), so the data is marked dirty only
        // when the label actually changed.
        if (!label.equals(profileNames.put(identity, label))) {
            setDirty();
        }
        return identity;
    }

    public String identityName(UUID identity) {
        return profileNames.get(identity);
    }

    /**
     * Moves the same identity to the new profile key, so faction membership keyed by that identity
     * carries over; unknown accounts or old names are ignored.
     */
    public void renameProfile(UUID account, String oldName, String newName, String playerName) {
        Map<String, UUID> profiles = profileIdentities.get(account);
        if (profiles == null) {
            return;
        }
        UUID identity = profiles.remove(oldName);
        if (identity != null) {
            profiles.put(newName, identity);
            profileNames.put(identity, playerName + " [" + newName + "]");
            setDirty();
        }
    }

    /**
     * Membership is removed first, which may hand leadership on or disband the faction, and only
     * then are the profile mapping and label forgotten.
     */
    public void deleteProfile(UUID account, String profile, MinecraftServer server) {
        Map<String, UUID> profiles = profileIdentities.get(account);
        if (profiles == null) {
            return;
        }
        UUID identity = profiles.get(profile);
        if (identity == null) {
            return;
        }
        removeMember(identity, server);
        profiles.remove(profile);
        profileNames.remove(identity);
        setDirty();
    }

    /**
     * Accounts are restored before profiles so that an account with no profiles left is still
     * known; otherwise profileIdentity would treat it as new and hand the account UUID out again.
     */
    private void loadProfiles(CompoundTag tag) {
        ListTag accounts = tag.getList("SwitchyAccounts", Tag.TAG_COMPOUND);
        for (int i = 0; i < accounts.size(); i++) {
            profileIdentities.put(accounts.getCompound(i).getUUID("Account"), new HashMap<>());
        }
        ListTag list = tag.getList("SwitchyProfiles", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            // Entries missing either UUID are skipped instead of failing the whole load.
            if (!entry.hasUUID("Account") || !entry.hasUUID("Identity")) {
                continue;
            }
            UUID identity = entry.getUUID("Identity");
            profileIdentities.computeIfAbsent(entry.getUUID("Account"), ignored -> new HashMap<>())
                    .put(entry.getString("Profile"), identity);
            profileNames.put(identity, entry.getString("Label"));
        }
    }

    /**
     * Writes one entry per account and profile pair, with the label falling back to the profile
     * name when none is stored.
     */
    private void saveProfiles(CompoundTag tag) {
        ListTag list = new ListTag();
        profileIdentities.forEach((account, profiles) -> profiles.forEach((profile, identity) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Account", account);
            entry.putUUID("Identity", identity);
            entry.putString("Profile", profile);
            entry.putString("Label", profileNames.getOrDefault(identity, profile));
            list.add(entry);
        }));
        tag.put("SwitchyProfiles", list);
        // Accounts are listed separately so ones whose profile map is empty still survive a
        // reload.
        ListTag accounts = new ListTag();
        for (UUID account : profileIdentities.keySet()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Account", account);
            accounts.add(entry);
        }
        tag.put("SwitchyAccounts", accounts);
    }

    /**
     * Uses HIERARCHICAL as the default government.
     */
    public Faction createFaction(UUID creator, String name, String slug, int color) {
        return createFaction(creator, name, slug, color, FactionGovernment.HIERARCHICAL);
    }

    /**
     * Does not check name, slug or the creator's current membership; a clash would overwrite the
     * index entries, so run isNameTaken, isSlugTaken and getFactionByPlayer first.
     */
    public Faction createFaction(UUID creator, String name, String slug, int color, FactionGovernment government) {
        Faction faction = new Faction(creator, name, slug, color, government);
        factions.put(faction.getId(), faction);
        playerFactionMap.put(creator, faction.getId());
        factionNames.put(name.toLowerCase(), faction.getId());
        factionSlugs.put(slug.toLowerCase(), faction.getId());
        setDirty();
        return faction;
    }

    public void disbandFaction(UUID factionId, MinecraftServer server) {
        Faction faction = factions.get(factionId);
        if (faction == null) {
            return;
        }

        // Copies are taken before any maps change, because members are unmapped further down and
        // the notification loop still needs the ids.
        Set<UUID> removedMembers = new HashSet<>(faction.getMembers().keySet());
        Set<UUID> affectedPlayers = new HashSet<>(removedMembers);
        // Sirens are stopped while the faction still exists so its online members receive the
        // shut-off packet.
        stopSirens(server, faction);

        for (Faction remaining : factions.values()) {
            if (remaining.getId().equals(factionId)) {
                continue;
            }

            // Any faction at war with the disbanded one, or whose active or draft operation names
            // it as attacker or defender, has its whole war state reset and its members added to
            // the players to refresh.
            boolean remoteWar = factionId.equals(remaining.getWarData().enemyFactionId);
            OperationData active = remaining.getWarData().activeOperation;
            OperationData draft = remaining.getWarData().draftOperation;
            if (remoteWar || referencesFaction(active, factionId) || referencesFaction(draft, factionId)) {
                affectedPlayers.addAll(remaining.getMembers().keySet());
                stopSirens(server, remaining);
                remaining.getWarData().reset();
            } else {
                // Unrelated operations only lose the disbanded faction's former members from their
                // assignment maps.
                removeMemberAssignments(active, removedMembers);
                removeMemberAssignments(draft, removedMembers);
            }
            // Runs for every remaining faction, whether or not its war was reset.
            remaining.removeFactionReferences(factionId);
        }

        for (Long chunkLong : faction.getClaimedChunks()) {
            chunkOwnerMap.remove(chunkLong);
        }
        for (UUID playerId : faction.getMembers().keySet()) {
            playerFactionMap.remove(playerId);
        }
        factionNames.remove(faction.getName().toLowerCase());
        factionSlugs.remove(faction.getSlug().toLowerCase());
        Set<UUID> removedShips = new HashSet<>();
        // Ship ids are collected during removal so the claimer, name and permission maps can be
        // cleaned afterwards.
        shipOwnerMap.entrySet().removeIf(entry -> {
            if (!entry.getValue().equals(factionId)) {
                return false;
            }
            removedShips.add(entry.getKey());
            return true;
        });
        removedShips.forEach(shipId -> {
            shipClaimers.remove(shipId);
            shipNames.remove(shipId);
            shipPermissions.remove(shipId);
        });
        // Invites pointing at the disbanded faction are dropped too.
        pendingInvites.entrySet().removeIf(entry -> entry.getValue().equals(factionId));
        factions.remove(factionId);
        setDirty();

        // Notifications come after all state is final so the client syncs read the post-disband
        // data; offline players are skipped here.
        for (UUID playerId : affectedPlayers) {
            ServerPlayer online = me.lanralio.factionfriction.compat.switchy.SwitchyIdentity
                    .online(server, playerId);
            if (online == null) {
                continue;
            }
            WarNetworkUtil.clearHud(online);
            ChatEventHandler.syncFactionToClient(online);
            // Only former members of the disbanded faction have their team updated; members of
            // reset enemies only get HUD and faction sync.
            if (removedMembers.contains(playerId)) {
                ChatEventHandler.updatePlayerTeam(online);
            }
        }
        // Claim data is rebroadcast to all players because the faction's chunks are now unowned.
        me.lanralio.factionfriction.compat.xaero.XaeroClaimSync.broadcastAll(server);
    }

    /**
     * Null-safe check for whether an operation has the faction on either side.
     */
    private static boolean referencesFaction(OperationData operation, UUID factionId) {
        return operation != null
                && (factionId.equals(operation.attackerFactionId) || factionId.equals(operation.defenderFactionId));
    }

    /**
     * Strips each given player from the attacker, defender and supporter assignment maps of one
     * operation; null operations are ignored.
     */
    private static void removeMemberAssignments(OperationData operation, Set<UUID> members) {
        if (operation == null) {
            return;
        }
        for (UUID member : members) {
            operation.attackerAssignments.remove(member);
            operation.defenderAssignments.remove(member);
            operation.supporterAssignments.remove(member);
        }
    }

    /**
     * Sends one packet holding every siren position, unpacked from longs with BlockPos.of and a
     * false state, to each online member.
     */
    private static void stopSirens(MinecraftServer server, Faction faction) {
        if (faction.getSirenPositions().isEmpty()) {
            return;
        }
        List<BlockPos> positions = new ArrayList<>();
        for (Long packed : faction.getSirenPositions()) {
            positions.add(BlockPos.of(packed));
        }
        me.lanralio.factionfriction.network.PacketSirenAutoStateChange packet =
                new me.lanralio.factionfriction.network.PacketSirenAutoStateChange(positions, false);
        for (UUID memberId : faction.getMembers().keySet()) {
            ServerPlayer member = me.lanralio.factionfriction.compat.switchy.SwitchyIdentity
                    .online(server, memberId);
            if (member != null) {
                me.lanralio.factionfriction.network.FFNetwork.sendToPlayer(member, packet);
            }
        }
    }

    /**
     * Replaces any earlier invite for the player and does not mark the data dirty, since invites
     * are not saved.
     */
    public void invitePlayer(UUID player, UUID factionId) {
        pendingInvites.put(player, factionId);
    }

    public UUID getInvite(UUID player) {
        return pendingInvites.get(player);
    }

    public void removeInvite(UUID player) {
        pendingInvites.remove(player);
    }

    /**
     * Refuses when the faction is unknown, the player already belongs to any faction, or the
     * member limit is reached; new members start as MEMBER. Pending invites are left untouched.
     */
    public boolean addMember(UUID player, UUID factionId) {
        Faction faction = factions.get(factionId);
        if (faction == null || playerFactionMap.containsKey(player)) return false;
        // For example, a limit of 5 with 5 members already present refuses the sixth.
        if (faction.getMembers().size() >= getMemberLimit(faction)) return false;

        faction.getMembers().put(player, FactionRank.MEMBER);
        playerFactionMap.put(player, factionId);
        setDirty();
        return true;
    }

    /**
     * Limit comes from config by tier; any tier other than COLONY or COUNTRY uses the team limit.
     */
    public int getMemberLimit(Faction faction) {
        return switch (faction.getTier()) {
            case COLONY -> FFConfig.MAX_COLONY_MEMBERS.get();
            case COUNTRY -> FFConfig.MAX_COUNTRY_MEMBERS.get();
            default -> FFConfig.MAX_TEAM_MEMBERS.get();
        };
    }

    /**
     * Removes the player from the faction and its index, then handles succession when they held
     * the top rank.
     */
    public void removeMember(UUID player, MinecraftServer server) {
        UUID factionId = playerFactionMap.get(player);
        if (factionId == null) return;

        Faction faction = factions.get(factionId);
        if (faction == null) return;

        FactionRank removedRank = faction.getMembers().get(player);
        faction.getMembers().remove(player);
        playerFactionMap.remove(player);

        // A successor is needed only when no creator or leader remains.
        if ((removedRank == FactionRank.LEADER || removedRank == FactionRank.CREATOR)
                && !faction.getMembers().containsValue(FactionRank.CREATOR) && !faction.getMembers().containsValue(FactionRank.LEADER)) {
            UUID newLeaderId = null;
            // Ranks are tried in this order and the first member found with that rank becomes
            // LEADER; among several with the same rank, HashMap iteration order decides. For
            // example, with one CO_LEADER and two MEMBERs left, the co-leader takes over.
            for (FactionRank r : java.util.Arrays.asList(FactionRank.CO_LEADER, FactionRank.COMMANDER,
                    FactionRank.MILITARY, FactionRank.LANDLORD, FactionRank.MEMBER)) {
                for (Map.Entry<UUID, FactionRank> entry : faction.getMembers().entrySet()) {
                    if (entry.getValue() == r) {
                        newLeaderId = entry.getKey();
                        break;
                    }
                }
                if (newLeaderId != null) break;
            }

            // When no remaining member holds any listed rank, including when the faction is now
            // empty, the faction is disbanded instead.
            if (newLeaderId != null) {
                faction.getMembers().put(newLeaderId, FactionRank.LEADER);
                ServerPlayer newLeader = me.lanralio.factionfriction.compat.switchy.SwitchyIdentity
                        .online(server, newLeaderId);
                if (newLeader != null) {
                    newLeader.sendSystemMessage(Component.translatable("msg.factionfriction.leadership.new_leader", faction.getName()));
                    ChatEventHandler.updatePlayerTeam(newLeader);
                }
            } else {
                // The removed player is already out of the member list, so disbandFaction does not
                // treat them as a removed member.
                disbandFaction(factionId, server);
            }
        }
        setDirty();
    }

    /**
     * Silently ignores players with no faction and ranks the faction does not permit.
     */
    public void setRank(UUID player, FactionRank rank) {
        UUID factionId = playerFactionMap.get(player);
        if (factionId == null) return;
        Faction faction = factions.get(factionId);
        if (faction == null || !faction.getMembers().containsKey(player)
                || !faction.permitsRank(rank)) {
            return;
        }
        faction.getMembers().put(player, rank);
        setDirty();
    }

    public Faction getFactionByPlayer(UUID playerUUID) {
        // Returns null both for players without a faction and for an id whose faction is missing.
        return playerFactionMap.get(playerUUID) != null ? factions.get(playerFactionMap.get(playerUUID)) : null;
    }

    /** Chunk lookup that ignores whether factions are enabled in the dimension. */
    public Faction getFactionByChunk(ChunkPos pos) {
        UUID id = chunkOwnerMap.get(pos.toLong());
        return id != null ? factions.get(id) : null;
    }

    /** Chunk lookup that returns null in dimensions where factions are disabled. */
    public Faction getFactionByChunk(Level level, ChunkPos pos) {
        if (!me.lanralio.factionfriction.util.DimensionUtil.isFactionsEnabled(level)) {
            return null;
        }
        return getFactionByChunk(pos);
    }

    public Faction getFactionByName(String name) {
        UUID id = factionNames.get(name.toLowerCase());
        return id != null ? factions.get(id) : null;
    }

    public Faction getFactionBySlug(String slug) {
        UUID id = factionSlugs.get(slug.toLowerCase());
        return id != null ? factions.get(id) : null;
    }

    /**
     * A slug match wins over a name match, so if one faction's slug equals another's name the slug
     * owner is returned.
     */
    public Faction getFactionByNameOrSlug(String input) {
        Faction bySlug = getFactionBySlug(input);
        return bySlug != null ? bySlug : getFactionByName(input);
    }

    public Faction getFactionById(UUID id) {
        return factions.get(id);
    }

    public Faction getFactionByShip(UUID shipId) {
        UUID id = shipOwnerMap.get(shipId);
        return id != null ? factions.get(id) : null;
    }

    public UUID getShipOwnerId(UUID shipId) {
        return shipOwnerMap.get(shipId);
    }

    /**
     * Records no claimer, so only faction managers and explicitly permitted players can use the
     * ship.
     */
    public void claimShip(UUID shipId, UUID factionId) {
        shipOwnerMap.put(shipId, factionId);
        setDirty();
    }

    public void claimShip(UUID shipId, UUID factionId, UUID playerId) {
        shipOwnerMap.put(shipId, factionId);
        shipClaimers.put(shipId, playerId);
        setDirty();
    }

    /** Claims a ship for the faction, copying the claimer and permissions of the parent ship. */
    public void inheritShipClaim(UUID shipId, UUID parentShipId, UUID factionId) {
        shipOwnerMap.put(shipId, factionId);
        UUID claimer = shipClaimers.get(parentShipId);
        if (claimer != null) {
            shipClaimers.put(shipId, claimer);
        }
        Set<UUID> permissions = shipPermissions.get(parentShipId);
        if (permissions != null && !permissions.isEmpty()) {
            // The set is copied, so later permission changes on either ship stay separate.
            shipPermissions.put(shipId, new HashSet<>(permissions));
        }
        setDirty();
    }

    public Map<UUID, UUID> getShipOwnerMap() {
        // Returns an immutable snapshot; changes to it cannot reach the manager.
        return Map.copyOf(shipOwnerMap);
    }

    public UUID getShipClaimer(UUID shipId) {
        return shipClaimers.get(shipId);
    }

    public String getShipName(UUID shipId) {
        // Unnamed ships give an empty string rather than null.
        return shipNames.getOrDefault(shipId, "");
    }

    public Set<UUID> getShipPermissions(UUID shipId) {
        // Immutable copy, empty when the ship has no extra permissions.
        return Set.copyOf(shipPermissions.getOrDefault(shipId, Set.of()));
    }

    public boolean canManageFactionShips(Faction faction, UUID playerId) {
        // Ship management follows land-management rights.
        return faction.canManageLand(playerId);
    }

    /**
     * The player must be a member of the owning faction; then a land manager, the claimer or a
     * player in the permission set may use the ship. A permitted player who leaves the faction
     * loses access without the set changing.
     */
    public boolean canUseShip(UUID shipId, UUID playerId) {
        UUID factionId = shipOwnerMap.get(shipId);
        Faction faction = factionId == null ? null : factions.get(factionId);
        if (faction == null || !faction.getMembers().containsKey(playerId)) {
            return false;
        }
        if (canManageFactionShips(faction, playerId)) {
            return true;
        }
        if (playerId.equals(shipClaimers.get(shipId))) {
            return true;
        }
        return shipPermissions.getOrDefault(shipId, Set.of()).contains(playerId);
    }

    /**
     * The target must belong to the owning faction and the actor must be the claimer or a manager;
     * returns false otherwise.
     */
    public boolean setShipPermission(UUID shipId, UUID actorId, UUID targetId, boolean allowed) {
        UUID factionId = shipOwnerMap.get(shipId);
        Faction faction = factionId == null ? null : factions.get(factionId);
        if (faction == null || !faction.getMembers().containsKey(targetId)) {
            return false;
        }
        UUID claimer = shipClaimers.get(shipId);
        if (!actorId.equals(claimer) && !canManageFactionShips(faction, actorId)) {
            return false;
        }
        Set<UUID> permissions = shipPermissions.computeIfAbsent(shipId, ignored -> new HashSet<>());
        if (allowed) {
            permissions.add(targetId);
        } else {
            permissions.remove(targetId);
        }
        // The claimer already has access through canUseShip, so they are never kept in the set;
        // granting to the claimer returns true but stores nothing.
        permissions.remove(claimer);
        // Empty sets are dropped to keep the map sparse, matching load, which never stores an
        // empty set.
        if (permissions.isEmpty()) {
            shipPermissions.remove(shipId);
        }
        setDirty();
        return true;
    }

    public int getFactionShipCount(UUID factionId) {
        // Counts by scanning every claimed ship, so the cost grows with the total number of ship
        // claims.
        return (int) shipOwnerMap.values().stream().filter(factionId::equals).count();
    }

    /**
     * Only the owning faction may rename; the trimmed name must be 1 to 32 characters. For
     * example, "  Frigate  " is stored as "Frigate", while a blank name or a 33-character one is
     * refused.
     */
    public boolean renameShip(UUID shipId, UUID factionId, String name) {
        if (!factionId.equals(shipOwnerMap.get(shipId))) {
            return false;
        }
        String cleaned = name.trim();
        if (cleaned.isEmpty() || cleaned.length() > 32) {
            return false;
        }
        shipNames.put(shipId, cleaned);
        setDirty();
        return true;
    }

    /**
     * Only the owning faction can unclaim; all four ship maps are cleared together.
     */
    public boolean unclaimShip(UUID shipId, UUID factionId) {
        if (!factionId.equals(shipOwnerMap.get(shipId))) {
            return false;
        }
        shipOwnerMap.remove(shipId);
        shipClaimers.remove(shipId);
        shipNames.remove(shipId);
        shipPermissions.remove(shipId);
        setDirty();
        return true;
    }

    /** Drops every claim record of a ship and returns the faction that owned it, or null. */
    public UUID removeDeletedShip(UUID shipId) {
        UUID factionId = shipOwnerMap.remove(shipId);
        if (factionId == null) {
            return null;
        }
        shipClaimers.remove(shipId);
        shipNames.remove(shipId);
        shipPermissions.remove(shipId);
        setDirty();
        return factionId;
    }

    /**
     * Returns how many ships were released and marks the data dirty only when that is above zero.
     */
    public int unclaimAllShips(UUID factionId) {
        Set<UUID> removed = new HashSet<>();
        shipOwnerMap.entrySet().removeIf(entry -> {
            if (!factionId.equals(entry.getValue())) {
                return false;
            }
            removed.add(entry.getKey());
            return true;
        });
        removed.forEach(shipId -> {
            shipClaimers.remove(shipId);
            shipNames.remove(shipId);
            shipPermissions.remove(shipId);
        });
        if (!removed.isEmpty()) {
            setDirty();
        }
        return removed.size();
    }

    /**
     * Same as unclaimAllShips but limited to ships whose recorded claimer is the given player;
     * ships with no claimer are kept.
     */
    public int unclaimAllShipsClaimedBy(UUID factionId, UUID playerId) {
        Set<UUID> removed = new HashSet<>();
        shipOwnerMap.entrySet().removeIf(entry -> {
            if (!factionId.equals(entry.getValue()) || !playerId.equals(shipClaimers.get(entry.getKey()))) {
                return false;
            }
            removed.add(entry.getKey());
            return true;
        });
        removed.forEach(shipId -> {
            shipClaimers.remove(shipId);
            shipNames.remove(shipId);
            shipPermissions.remove(shipId);
        });
        if (!removed.isEmpty()) {
            setDirty();
        }
        return removed.size();
    }

    public int getFactionCount() {
        return factions.size();
    }

    /**
     * Returns true even for a player already registered, marking dirty only for a new participant;
     * returns false once any winner exists.
     */
    public boolean beginRitual(UUID playerId) {
        if (ritualWinner != null) {
            return false;
        }
        if (ritualParticipants.add(playerId)) {
            setDirty();
        }
        return true;
    }

    /**
     * Only a registered participant can win, and only the first one does; the participant set is
     * cleared so nobody else stays pending.
     */
    public boolean completeRitual(UUID playerId) {
        if (ritualWinner != null || !ritualParticipants.contains(playerId)) {
            return false;
        }
        ritualWinner = playerId;
        ritualParticipants.clear();
        setDirty();
        return true;
    }

    /**
     * Null both before anyone wins and after the reward was marked delivered.
     */
    public UUID getPendingRitualWinner() {
        return ritualRewardDelivered ? null : ritualWinner;
    }

    public void markRitualRewardDelivered() {
        ritualRewardDelivered = true;
        setDirty();
    }

    public boolean isNameTaken(String name) { return factionNames.containsKey(name.toLowerCase()); }

    public boolean isSlugTaken(String slug) { return factionSlugs.containsKey(slug.toLowerCase()); }

    /**
     * Lets a faction keep or re-case its own name: an entry owned by the excluded faction is not a
     * clash.
     */
    public boolean isNameTakenByOther(String name, UUID excludingFactionId) {
        UUID owner = factionNames.get(name.toLowerCase());
        return owner != null && !owner.equals(excludingFactionId);
    }

    public boolean isSlugTakenByOther(String slug, UUID excludingFactionId) {
        UUID owner = factionSlugs.get(slug.toLowerCase());
        return owner != null && !owner.equals(excludingFactionId);
    }

    /**
     * Applies the new name, slug and colour and moves the name/slug index entries
     * from the old values to the new ones.
     */
    public void updateFactionCustomization(Faction faction, String newName, String newSlug, int newColor) {
        // Old keys are removed while getName and getSlug still return the old values, which is why
        // this comes before the setters.
        factionNames.remove(faction.getName().toLowerCase());
        factionSlugs.remove(faction.getSlug().toLowerCase());
        faction.setName(newName);
        faction.setSlug(newSlug);
        faction.setColor(newColor);
        factionNames.put(newName.toLowerCase(), faction.getId());
        factionSlugs.put(newSlug.toLowerCase(), faction.getId());
        setDirty();
    }

    /**
     * Returns null on success or a message for the first failed check, in this order: dimension,
     * distance, existing owner, adjacency, claim limit.
     */
    public Component claimChunk(ServerPlayer player, Faction faction, ChunkPos pos) {
        if (!me.lanralio.factionfriction.util.DimensionUtil.isFactionsEnabled(player.level())) {
            return Component.translatable("msg.factionfriction.claim.dimension_disabled");
        }
        int maxDistance = FFConfig.MAX_CLAIM_DISTANCE_BLOCKS.get();
        if (!me.lanralio.factionfriction.util.ClaimDistance.isWithinRange(
                player.getX(), player.getZ(), pos.x, pos.z, maxDistance)) {
            return Component.translatable("msg.factionfriction.claim.too_far", maxDistance);
        }

        UUID ownerID = chunkOwnerMap.get(pos.toLong());
        if (ownerID != null) {
            Faction owner = factions.get(ownerID);
            if (owner != null) {
                return Component.translatable("msg.factionfriction.claim.already_claimed_by", owner.getName());
            }
            // The chunk points at an id whose faction is missing, so no owner name can be shown.
            return Component.translatable("msg.factionfriction.claim.already_claimed");
        }

        int maxClaims = getMaxClaims(faction.getTier());

        // Adjacency applies only once the faction holds a claim, so its first claim can be
        // anywhere; only the four edge neighbours count. For example, holding (0,0) allows (1,0)
        // but refuses (1,1).
        if (FFConfig.REQUIRE_ADJACENT_CLAIMS.get() && !faction.getClaimedChunks().isEmpty()) {
            boolean adjacent =
                    faction.hasChunk(new ChunkPos(pos.x - 1, pos.z)) ||
                            faction.hasChunk(new ChunkPos(pos.x + 1, pos.z)) ||
                            faction.hasChunk(new ChunkPos(pos.x, pos.z - 1)) ||
                            faction.hasChunk(new ChunkPos(pos.x, pos.z + 1));
            if (!adjacent) {
                return Component.translatable("msg.factionfriction.claim.must_be_adjacent");
            }
        }

        // For example, a limit of 10 with 10 chunks already claimed refuses the eleventh.
        if (faction.getClaimCount() >= maxClaims) {
            return Component.translatable("msg.factionfriction.claim.limit_reached", maxClaims);
        }

        faction.claimChunk(pos);
        chunkOwnerMap.put(pos.toLong(), faction.getId());
        setDirty();
        return null;
    }

    /**
     * Returns null on success or a message; only the owning faction can unclaim, and capital
     * chunks are refused.
     */
    public Component unclaimChunk(ServerPlayer player, Faction faction, ChunkPos pos) {
        UUID ownerID = chunkOwnerMap.get(pos.toLong());
        if (ownerID == null) {
            return Component.translatable("msg.factionfriction.unclaim.not_claimed");
        }
        if (!ownerID.equals(faction.getId())) {
            Faction owner = factions.get(ownerID);
            if (owner != null) {
                return Component.translatable("msg.factionfriction.unclaim.claimed_by_other", owner.getName());
            }
            return Component.translatable("msg.factionfriction.unclaim.not_owned");
        }
        if (faction.getCapitalChunks().contains(pos.toLong())) {
            return Component.literal("Move your capital before unclaiming a capital chunk.");
        }

        faction.unclaimChunk(pos);
        chunkOwnerMap.remove(pos.toLong());
        setDirty();
        return null;
    }

    /**
     * Claim limit by tier from config; tiers other than COLONY and COUNTRY use the team value.
     */
    private int getMaxClaims(FactionTier tier) {
        return switch (tier) {
            case COLONY -> FFConfig.MAX_CLAIMS_COLONY.get();
            case COUNTRY -> FFConfig.MAX_CLAIMS_COUNTRY.get();
            default -> FFConfig.MAX_CLAIMS_TEAM.get();
        };
    }

    /**
     * Returns the live map, not a copy; edits through it skip setDirty and the faction's own chunk
     * set.
     */
    public Map<Long, UUID> getChunkOwnerMap() {
        return chunkOwnerMap;
    }

    /**
     * Also the live map, with the same caveat as getChunkOwnerMap.
     */
    public Map<UUID, Faction> getFactions() {
        return factions;
    }

    /**
     * Returns how many chunks were released, or 0 when nothing was done.
     */
    public int unclaimAllChunks(Faction faction) {
        // A faction with a capital keeps all of its claims.
        if (faction.hasCapital()) {
            return 0;
        }
        int count = faction.getClaimedChunks().size();
        if (count == 0) return 0;

        for (Long chunkLong : faction.getClaimedChunks()) {
            chunkOwnerMap.remove(chunkLong);
        }
        // Clears the faction's chunk set together with its plot and plot-permission maps.
        faction.getClaimedChunks().clear();
        faction.getChunkPlots().clear();
        faction.getPlotPermissions().clear();
        setDirty();
        return count;
    }

    /**
     * Rebuilds every faction and all indexes from the tag, then checks cross-faction references,
     * then restores ships, ritual and profiles. The reference check runs only after every faction
     * is loaded, because a faction may refer to one that appears later in the list.
     */
    public static FactionManager load(CompoundTag tag, HolderLookup.Provider provider) {
        FactionManager manager = new FactionManager();
        ListTag list = tag.getList("Factions", Tag.TAG_COMPOUND);

        for (int i = 0; i < list.size(); i++) {
            CompoundTag fTag = list.getCompound(i);
            Faction faction = new Faction();
            faction.deserializeNBT(fTag);
            // Ranks are normalised before the member index is built.
            normalizeRanks(faction);
            manager.factions.put(faction.getId(), faction);

            for (UUID playerId : faction.getMembers().keySet()) {
                manager.playerFactionMap.put(playerId, faction.getId());
            }
            manager.factionNames.put(faction.getName().toLowerCase(), faction.getId());
            manager.factionSlugs.put(faction.getSlug().toLowerCase(), faction.getId());
            for (Long chunkLong : faction.getClaimedChunks()) {
                manager.chunkOwnerMap.put(chunkLong, faction.getId());
            }
        }

        // Drop references to factions that no longer exist and reset any war
        // whose enemy or operation sides point at a missing faction.
        Set<UUID> validFactionIds = new HashSet<>(manager.factions.keySet());
        for (Faction faction : manager.factions.values()) {
            // Uses the full set of loaded ids.
            faction.retainFactionReferences(validFactionIds);
            OperationData active = faction.getWarData().activeOperation;
            OperationData draft = faction.getWarData().draftOperation;
            boolean violation =
                    (faction.getWarData().enemyFactionId != null
                            && !validFactionIds.contains(faction.getWarData().enemyFactionId))
                            || (active != null && (!validFactionIds.contains(active.attackerFactionId)
                            || !validFactionIds.contains(active.defenderFactionId)))
                            || (draft != null && (!validFactionIds.contains(draft.attackerFactionId)
                            || !validFactionIds.contains(draft.defenderFactionId)));
            if (violation) {
                faction.getWarData().reset();
            }
        }

        ListTag shipsList = tag.getList("ClaimedShips", Tag.TAG_COMPOUND);
        for (int i = 0; i < shipsList.size(); i++) {
            CompoundTag shipTag = shipsList.getCompound(i);
            UUID factionId = shipTag.getUUID("Faction");
            // Ships whose faction is gone are dropped rather than restored.
            if (!manager.factions.containsKey(factionId)) {
                continue;
            }
            UUID shipId = shipTag.getUUID("Ship");
            manager.shipOwnerMap.put(shipId, factionId);
            if (shipTag.hasUUID("Claimer")) {
                manager.shipClaimers.put(shipId, shipTag.getUUID("Claimer"));
            }
            if (shipTag.contains("Name", Tag.TAG_STRING)) {
                manager.shipNames.put(shipId, shipTag.getString("Name"));
            }
            ListTag permissions = shipTag.getList("Permissions", Tag.TAG_COMPOUND);
            Set<UUID> allowed = new HashSet<>();
            for (int j = 0; j < permissions.size(); j++) {
                allowed.add(permissions.getCompound(j).getUUID("Player"));
            }
            // Empty permission lists are not stored, matching setShipPermission.
            if (!allowed.isEmpty()) {
                manager.shipPermissions.put(shipId, allowed);
            }
        }

        ListTag ritualList = tag.getList("RitualParticipants", Tag.TAG_COMPOUND);
        for (int i = 0; i < ritualList.size(); i++) {
            manager.ritualParticipants.add(ritualList.getCompound(i).getUUID("Player"));
        }
        if (tag.hasUUID("RitualWinner")) {
            manager.ritualWinner = tag.getUUID("RitualWinner");
        }
        // getBoolean returns false when the key is absent.
        manager.ritualRewardDelivered = tag.getBoolean("RitualRewardDelivered");
        manager.loadProfiles(tag);
        return manager;
    }

    /**
     * In a dictatorship, any rank the faction does not permit becomes MEMBER. Outside a
     * dictatorship, TEAM-tier factions keep only CREATOR and LEADER and demote everything else to
     * MEMBER; other tiers keep their ranks.
     */
    private static void normalizeRanks(Faction faction) {
        if (faction.isDictatorship()) {
            faction.getMembers().replaceAll((playerId, rank) ->
                    faction.permitsRank(rank) ? rank : FactionRank.MEMBER);
            return;
        }
        if (faction.getTier() != FactionTier.TEAM) {
            return;
        }
        faction.getMembers().replaceAll((playerId, rank) ->
                rank == FactionRank.CREATOR || rank == FactionRank.LEADER
                        ? rank : FactionRank.MEMBER);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (Faction faction : factions.values()) {
            list.add(faction.serializeNBT());
        }
        tag.put("Factions", list);
        ListTag shipsList = new ListTag();
        for (Map.Entry<UUID, UUID> entry : shipOwnerMap.entrySet()) {
            CompoundTag shipTag = new CompoundTag();
            shipTag.putUUID("Ship", entry.getKey());
            shipTag.putUUID("Faction", entry.getValue());
            UUID claimer = shipClaimers.get(entry.getKey());
            if (claimer != null) {
                shipTag.putUUID("Claimer", claimer);
            }
            String name = shipNames.get(entry.getKey());
            // Blank names are omitted, so after a reload those ships read back as unnamed.
            if (name != null && !name.isBlank()) {
                shipTag.putString("Name", name);
            }
            ListTag permissions = new ListTag();
            for (UUID allowed : shipPermissions.getOrDefault(entry.getKey(), Set.of())) {
                CompoundTag permissionTag = new CompoundTag();
                permissionTag.putUUID("Player", allowed);
                permissions.add(permissionTag);
            }
            // The permission list is always written, possibly empty.
            shipTag.put("Permissions", permissions);
            shipsList.add(shipTag);
        }
        tag.put("ClaimedShips", shipsList);
        ListTag ritualList = new ListTag();
        for (UUID participant : ritualParticipants) {
            CompoundTag playerTag = new CompoundTag();
            playerTag.putUUID("Player", participant);
            ritualList.add(playerTag);
        }
        tag.put("RitualParticipants", ritualList);
        if (ritualWinner != null) {
            tag.putUUID("RitualWinner", ritualWinner);
        }
        tag.putBoolean("RitualRewardDelivered", ritualRewardDelivered);
        saveProfiles(tag);
        return tag;
    }
}
