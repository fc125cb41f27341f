/*
 * Holds one faction's saved state: its identity, members and their ranks, claimed chunks with
 * per-chunk plot owners and guest lists, a capital, pending border chunks, alliances,
 * inter-faction messages, a conflict log, siren positions and a WarData record. The rank and land
 * permission checks read the members map together with the government, so a DICTATORSHIP narrows
 * who may manage land and which ranks exist. Most getters hand out the live collections, so
 * callers change state by mutating them directly; only the capital set is exposed read-only, and
 * it is replaced through designateCapital. serializeNBT writes the persistent fields to a
 * CompoundTag, and deserializeNBT rebuilds them on an instance made with the no-arg constructor;
 * the siren broadcast flag is never saved.
 */
package me.lanralio.factionfriction.faction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;

public class Faction {
    /**
     * Random at construction and replaced by the saved value on load, so it stays the same across
     * restarts.
     */
    private UUID id;
    private String name;
    private String slug;             // short name
    private FactionTier tier;
    private int color;
    /**
     * Maps player UUID to rank. The main constructor inserts the creator with CREATOR, and the
     * permission checks treat a missing key as holding no rank.
     */
    private Map<UUID, FactionRank> members;

    /**
     * Chunk keys packed by ChunkPos.toLong. hasChunk, claimChunk and unclaimChunk convert a
     * ChunkPos the same way, so any key added directly must use that packing too.
     */
    private Set<Long> claimedChunks;
    private long creationTime;
    /**
     * Zero until a caller sets it; it is stored and loaded as-is, in whatever unit the caller
     * passes.
     */
    private long lastBorderTime;
    /**
     * Only grows through addAgeTicks; getAgeMinutes reads it at 1200 ticks per minute.
     */
    private long ageTicks;            // accumulated ticks
    private int rallyX, rallyY, rallyZ;
    private String rallyReason;
    /**
     * Stamped in wall-clock milliseconds by setRally, while rallyExpireTime is stored exactly as
     * the caller passes it.
     */
    private long rallyTime;
    private long rallyExpireTime;

    /**
     * Created eagerly and never replaced: deserializeNBT loads into this same instance, and the
     * reference cleanup methods null-check its two operations.
     */
    private WarData warData = new WarData();

    /**
     * Maps chunk key to plot owner UUID; unclaimChunk drops the entry along with the claim.
     */
    private Map<Long, UUID> chunkPlots = new HashMap<>();
    /**
     * Guest UUIDs per plotted chunk. serializeNBT nests these inside each chunkPlots entry, so a
     * guest set under a chunk with no plot owner is not written. deserializeNBT skips empty sets,
     * which leaves no key for a plot without guests.
     */
    private Map<Long, Set<UUID>> plotPermissions = new HashMap<>();

    // Four capital chunk positions
    private int cap1X = 0, cap1Z = 0;
    private int cap2X = 0, cap2Z = 0;
    private int cap3X = 0, cap3Z = 0;
    private int cap4X = 0, cap4Z = 0;
    /**
     * Set to whether capitalChunks is non-empty when the capital goes through designateCapital. On
     * load it also decides whether the four pieces seed capitalChunks in data that lacks the
     * CapitalChunks key.
     */
    private boolean hasCapital = false;
    /**
     * Chunk keys in the same ChunkPos packing as claimedChunks.
     */
    private Set<Long> capitalChunks = new HashSet<>();
    // Government type controls ranks and land autonomy
    private FactionGovernment government = FactionGovernment.HIERARCHICAL;

    // Pending border chunks
    private Set<Long> pendingBorderChunks = new HashSet<>();

    /**
     * Faction UUIDs. removeFactionReferences and retainFactionReferences prune this set together
     * with the alliance requests and break cooldowns.
     */
    private Set<UUID> allies = new HashSet<>();
    private Set<UUID> incomingAllianceRequests = new HashSet<>();
    /**
     * Capped at the 20 most recent by addIncomingMessage. serializeNBT reads indexes 0 to 2 of
     * each array, so each array must hold at least three strings.
     */
    private List<String[]> incomingMessages = new ArrayList<>(); // {fromFactionName, fromPlayer, message}
    // Break-alliance cooldown: maps allied faction UUID -> time when cooldown ends
    private Map<UUID, Long> allianceBreakCooldowns = new HashMap<>();
    // Conflict history log: entries prepended newest-first, "timestamp | entry"
    private List<String> conflictHistory = new ArrayList<>();
    // Military siren positions (BlockPos.asLong()), saved per faction
    private Set<Long> sirenPositions = new HashSet<>();

    // Transient — not saved; tracks last broadcast state for change detection
    private transient boolean lastSirenBroadcastState = false;

    // Main constructor
    public Faction(UUID creatorUUID, String name, String slug, int color) {
        // Each constructed faction gets a fresh random ID, so two factions with identical names
        // still differ by ID.
        this.id = UUID.randomUUID();
        this.name = name;
        this.slug = slug;
        this.color = color;
        this.tier = FactionTier.TEAM;
        this.members = new HashMap<>();
        this.claimedChunks = new HashSet<>();
        // Wall-clock milliseconds, unlike ageTicks, which counts only the ticks fed in through
        // addAgeTicks.
        this.creationTime = System.currentTimeMillis();
        this.lastBorderTime = 0;
        this.ageTicks = 0;
        this.rallyReason = "";
        this.rallyTime = 0;
        this.rallyExpireTime = 0;
        // A new faction has exactly one member, the creator, holding the CREATOR rank.
        this.members.put(creatorUUID, FactionRank.CREATOR);
    }

    /**
     * Chains to the main constructor first, then replaces the HIERARCHICAL default.
     */
    public Faction(UUID creatorUUID, String name, String slug, int color, FactionGovernment government) {
        this(creatorUUID, name, slug, color);
        this.government = government;
    }

    // Required by NBT deserialization
    public Faction() {}

    public FactionGovernment getGovernment() { return government; }
    public boolean isDictatorship() { return government == FactionGovernment.DICTATORSHIP; }

    /** True for the creator, leaders and co-leaders. */
    public boolean isLeadership(UUID player) {
        // Returns null for non-members, and null matches none of the three ranks, so outsiders get
        // false.
        FactionRank r = members.get(player);
        return r == FactionRank.CREATOR || r == FactionRank.LEADER || r == FactionRank.CO_LEADER;
    }

    /**
     * True if this player may manage land. Non-dictatorships also allow
     * landlords; dictatorships allow leadership only.
     */
    public boolean canManageLand(UUID player) {
        if (isLeadership(player)) return true;
        // Example: a LANDLORD gets true under HIERARCHICAL and false under DICTATORSHIP. A
        // non-member's null rank never equals LANDLORD.
        return !isDictatorship() && members.get(player) == FactionRank.LANDLORD;
    }

    /**
     * True if the rank is permitted under this faction's government. Dictatorships
     * do not allow the commander and landlord ranks.
     */
    public boolean permitsRank(FactionRank r) {
        // Short-circuits to true for any government other than DICTATORSHIP, so only the
        // dictatorship branch looks at the rank.
        return !isDictatorship() || (r != FactionRank.COMMANDER && r != FactionRank.LANDLORD);
    }

    /**
     * Read-only view; callers change the capital through designateCapital or formCapital rather
     * than by editing this set.
     */
    public Set<Long> getCapitalChunks() { return Collections.unmodifiableSet(capitalChunks); }
    /** Designates a custom set of capital chunks. */
    public void designateCapital(Set<Long> chunks) {
        // Copies the argument so later changes to the caller's set do not leak in; an empty set
        // clears hasCapital.
        this.capitalChunks = new HashSet<>(chunks);
        this.hasCapital = !this.capitalChunks.isEmpty();
    }

    public UUID getId() { return id; }
    public String getName() { return name; }
    public String getSlug() { return slug; }
    public FactionTier getTier() { return tier; }
    public int getColor() { return color; }

    public void setName(String name) { this.name = name; }
    public void setSlug(String slug) { this.slug = slug; }
    public void setColor(int color) { this.color = color; }

    /**
     * Live map: adding or removing entries here changes membership directly, with no government or
     * rank check.
     */
    public Map<UUID, FactionRank> getMembers() { return members; }
    /**
     * The live set, the same one that hasChunk and claimChunk use.
     */
    public Set<Long> getClaimedChunks() { return claimedChunks; }
    public int getClaimCount() { return claimedChunks.size(); }
    public long getCreationTime() { return creationTime; }
    public long getLastBorderTime() { return lastBorderTime; }
    public int getRallyX() { return rallyX; }
    public int getRallyY() { return rallyY; }
    public long getAgeTicks() { return ageTicks; }
    /**
     * Integer division at 20 ticks per second: 72000 ticks give 60 minutes, and 1199 ticks give 0.
     */
    public long getAgeMinutes() { return ageTicks / 20 / 60; }
    /**
     * Has no sign check, so a negative argument lowers the age.
     */
    public void addAgeTicks(long t) { this.ageTicks += t; }
    public int getRallyZ() { return rallyZ; }
    public String getRallyReason() { return rallyReason; }
    public long getRallyTime() { return rallyTime; }
    public long getRallyExpireTime() { return rallyExpireTime; }
    public WarData getWarData() { return warData; }
    public Map<Long, UUID> getChunkPlots() { return chunkPlots; }
    public boolean hasCapital() { return hasCapital; }
    public Map<Long, Set<UUID>> getPlotPermissions() { return plotPermissions; }
    public Set<Long> getPendingBorderChunks() { return pendingBorderChunks; }
    public int getCap1X() { return cap1X; } public int getCap1Z() { return cap1Z; }
    public int getCap2X() { return cap2X; } public int getCap2Z() { return cap2Z; }
    public int getCap3X() { return cap3X; } public int getCap3Z() { return cap3Z; }
    public int getCap4X() { return cap4X; } public int getCap4Z() { return cap4Z; }
    public Set<UUID> getAllies() { return allies; }
    /**
     * Returns 0 for a faction with no recorded cooldown.
     */
    public long getAllianceBreakCooldownEnd(UUID otherFactionId) { return allianceBreakCooldowns.getOrDefault(otherFactionId, 0L); }
    public Set<UUID> getIncomingAllianceRequests() { return incomingAllianceRequests; }
    public List<String[]> getIncomingMessages() { return incomingMessages; }
    public List<String> getConflictHistory() { return conflictHistory; }

    /** Prepends the given entry with a server-local timestamp and caps list at 30 entries. */
    public void addConflictHistory(String entry) {
        // Uses the server's default time zone, at minute precision.
        String ts = java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        // Index 0 holds the newest entry, so trimming from the tail drops the oldest; the 31st
        // insert removes the last element.
        conflictHistory.add(0, ts + " | " + entry);
        while (conflictHistory.size() > 30) conflictHistory.remove(conflictHistory.size() - 1);
    }

    public void addIncomingMessage(String fromFaction, String fromPlayer, String msg) {
        // Appends at the end and evicts from index 0, the opposite order to the conflict history.
        // After 21 messages, the first one is gone.
        incomingMessages.add(new String[]{fromFaction, fromPlayer, msg});
        while (incomingMessages.size() > 20) incomingMessages.remove(0);
    }

    public void setTier(FactionTier tier) { this.tier = tier; }
    public void setLastBorderTime(long t) { this.lastBorderTime = t; }
    /**
     * Overwrites any previous rally. rallyTime comes from the clock, while expireTime is stored
     * unchanged with no check that it lies after rallyTime.
     */
    public void setRally(int x, int y, int z, String reason, long expireTime) {
        this.rallyX = x;
        this.rallyY = y;
        this.rallyZ = z;
        this.rallyReason = reason;
        this.rallyTime = System.currentTimeMillis();
        this.rallyExpireTime = expireTime;
    }
    public void setCapitalPiece(int piece, int x, int z) {
        // Piece numbers outside 1 to 4 are ignored without error.
        if (piece == 1) { cap1X = x; cap1Z = z; }
        else if (piece == 2) { cap2X = x; cap2Z = z; }
        else if (piece == 3) { cap3X = x; cap3Z = z; }
        else if (piece == 4) { cap4X = x; cap4Z = z; }
    }

    /**
     * Builds the capital from the four piece positions and hands it to designateCapital, which
     * copies it again. The set always holds 1 to 4 chunks, so hasCapital is true afterwards.
     */
    public void formCapital() {
        // Pieces that share a chunk count once; unset pieces default to chunk 0,0.
        designateCapital(Set.copyOf(List.of(
            ChunkPos.asLong(cap1X, cap1Z),
            ChunkPos.asLong(cap2X, cap2Z),
            ChunkPos.asLong(cap3X, cap3Z),
            ChunkPos.asLong(cap4X, cap4Z)
        )));
    }

    /**
     * Overwrites any earlier end time stored for that faction.
     */
    public void setAllianceBreakCooldownEnd(UUID otherFactionId, long endTime) {
        allianceBreakCooldowns.put(otherFactionId, endTime);
    }

    // Removes all references to the given faction from this faction's state
    public void removeFactionReferences(UUID factionId) {
        // Clears alliance state for the given faction and removes it from the support sets of both
        // war operations.
        allies.remove(factionId);
        incomingAllianceRequests.remove(factionId);
        allianceBreakCooldowns.remove(factionId);
        // Either operation may be null, so each one is checked before its support sets are
        // touched.
        if (warData.draftOperation != null) {
            warData.draftOperation.pendingSupportFactions.remove(factionId);
            warData.draftOperation.approvedSupportFactions.remove(factionId);
        }
        if (warData.activeOperation != null) {
            warData.activeOperation.pendingSupportFactions.remove(factionId);
            warData.activeOperation.approvedSupportFactions.remove(factionId);
        }
    }

    // Drops references to factions that are not in the given set
    public void retainFactionReferences(Set<UUID> validFactionIds) {
        // Keeps only IDs present in the valid set; an empty set clears everything.
        allies.retainAll(validFactionIds);
        incomingAllianceRequests.retainAll(validFactionIds);
        // retainAll on the keySet view removes the map entries themselves.
        allianceBreakCooldowns.keySet().retainAll(validFactionIds);
        if (warData.draftOperation != null) {
            warData.draftOperation.pendingSupportFactions.retainAll(validFactionIds);
            warData.draftOperation.approvedSupportFactions.retainAll(validFactionIds);
        }
        if (warData.activeOperation != null) {
            warData.activeOperation.pendingSupportFactions.retainAll(validFactionIds);
            warData.activeOperation.approvedSupportFactions.retainAll(validFactionIds);
        }
    }

    public Set<Long> getSirenPositions() { return sirenPositions; }
    /**
     * Positions are packed with BlockPos.asLong; adding the same position twice keeps a single
     * entry.
     */
    public void addSiren(net.minecraft.core.BlockPos pos) { sirenPositions.add(pos.asLong()); }
    public void removeSiren(net.minecraft.core.BlockPos pos) { sirenPositions.remove(pos.asLong()); }
    public boolean getLastSirenBroadcastState() { return lastSirenBroadcastState; }
    public void setLastSirenBroadcastState(boolean state) { this.lastSirenBroadcastState = state; }

    public boolean hasChunk(ChunkPos pos) {
        // Uses the same packing as claimChunk, so lookups and claims agree.
        return claimedChunks.contains(pos.toLong());
    }

    public boolean claimChunk(ChunkPos pos) {
        // Returns false when the chunk was already claimed.
        return claimedChunks.add(pos.toLong());
    }

    public boolean unclaimChunk(ChunkPos pos) {
        // The plot owner and guests are removed even if the chunk was not claimed, and the return
        // value reflects only claimedChunks. The capital and pending border sets are left as they
        // are.
        long key = pos.toLong();
        chunkPlots.remove(key);
        plotPermissions.remove(key);
        return claimedChunks.remove(key);
    }

    /**
     * Most collections become lists of single-field compounds; only the capital set is written as
     * a long array.
     */
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("ID", id);
        tag.putString("Name", name);
        tag.putString("Slug", slug);
        tag.putInt("Color", color);
        // Enums are stored by constant name, so data saved before a constant is renamed no longer
        // loads through valueOf.
        tag.putString("Tier", tier.name());
        tag.putLong("CreationTime", creationTime);
        tag.putLong("LastBorderTime", lastBorderTime);
        tag.putLong("AgeTicks", ageTicks);
        tag.putInt("RallyX", rallyX);
        tag.putInt("RallyY", rallyY);
        tag.putInt("RallyZ", rallyZ);
        tag.putString("RallyReason", rallyReason);
        tag.putLong("RallyTime", rallyTime);
        tag.putLong("RallyExpireTime", rallyExpireTime);
        // War data is nested as its own compound and read back into the existing WarData object.
        tag.put("WarData", warData.serializeNBT());

        net.minecraft.nbt.ListTag memberList = new net.minecraft.nbt.ListTag();
        for (var entry : members.entrySet()) {
            CompoundTag m = new CompoundTag();
            m.putUUID("Player", entry.getKey());
            m.putString("Rank", entry.getValue().name());
            memberList.add(m);
        }
        tag.put("Members", memberList);

        net.minecraft.nbt.ListTag chunkList = new net.minecraft.nbt.ListTag();
        for (long chunkLong : claimedChunks) {
            CompoundTag c = new CompoundTag();
            c.putLong("Chunk", chunkLong);
            chunkList.add(c);
        }
        tag.put("ClaimedChunks", chunkList);

        net.minecraft.nbt.ListTag plotList = new net.minecraft.nbt.ListTag();
        for (var p : chunkPlots.entrySet()) {
            CompoundTag pt = new CompoundTag();
            pt.putLong("Chunk", p.getKey());
            pt.putUUID("Owner", p.getValue());
            net.minecraft.nbt.ListTag permList = new net.minecraft.nbt.ListTag();
            // A plot with no guests gets an empty permission list.
            for (UUID guest : plotPermissions.getOrDefault(p.getKey(), Set.of())) {
                CompoundTag gt = new CompoundTag();
                gt.putUUID("Player", guest);
                permList.add(gt);
            }
            pt.put("Permissions", permList);
            plotList.add(pt);
        }
        tag.put("ChunkPlots", plotList);

        tag.putInt("Cap1X", cap1X); tag.putInt("Cap1Z", cap1Z);
        tag.putInt("Cap2X", cap2X); tag.putInt("Cap2Z", cap2Z);
        tag.putInt("Cap3X", cap3X); tag.putInt("Cap3Z", cap3Z);
        tag.putInt("Cap4X", cap4X); tag.putInt("Cap4Z", cap4Z);
        tag.putBoolean("HasCap", hasCapital);
        // Saved by constant name and read back through FactionGovernment.parse, which falls back
        // to a default on unknown names.
        tag.putString("Government", government.name());

        // Save full custom capital chunks set
        long[] capArr = capitalChunks.stream().mapToLong(Long::longValue).toArray();
        // When this key is present, deserializeNBT skips the four-piece seeding.
        tag.putLongArray("CapitalChunks", capArr);

        net.minecraft.nbt.ListTag pendingList = new net.minecraft.nbt.ListTag();
        for (long chunkLong : pendingBorderChunks) {
            CompoundTag p = new CompoundTag();
            p.putLong("Chunk", chunkLong);
            pendingList.add(p);
        }
        tag.put("PendingBorders", pendingList);

        net.minecraft.nbt.ListTag allyList = new net.minecraft.nbt.ListTag();
        for (UUID allyId : allies) {
            CompoundTag a = new CompoundTag();
            a.putUUID("Ally", allyId);
            allyList.add(a);
        }
        tag.put("Allies", allyList);

        net.minecraft.nbt.ListTag allyCooldownList = new net.minecraft.nbt.ListTag();
        for (var entry : allianceBreakCooldowns.entrySet()) {
            CompoundTag cd = new CompoundTag();
            cd.putUUID("Faction", entry.getKey());
            cd.putLong("End", entry.getValue());
            allyCooldownList.add(cd);
        }
        tag.put("AllyCooldowns", allyCooldownList);

        net.minecraft.nbt.ListTag reqList = new net.minecraft.nbt.ListTag();
        for (UUID reqId : incomingAllianceRequests) {
            CompoundTag r = new CompoundTag();
            r.putUUID("Req", reqId);
            reqList.add(r);
        }
        tag.put("IncomingRequests", reqList);

        net.minecraft.nbt.ListTag msgList = new net.minecraft.nbt.ListTag();
        for (String[] m : incomingMessages) {
            CompoundTag mt = new CompoundTag();
            // Index 0 is the sending faction, 1 the player and 2 the text, matching the order in
            // addIncomingMessage.
            mt.putString("From", m[0]);
            mt.putString("Player", m[1]);
            mt.putString("Text", m[2]);
            msgList.add(mt);
        }
        tag.put("IncomingMessages", msgList);

        net.minecraft.nbt.ListTag histList = new net.minecraft.nbt.ListTag();
        for (String entry : conflictHistory) {
            CompoundTag ht = new CompoundTag();
            ht.putString("Entry", entry);
            histList.add(ht);
        }
        tag.put("ConflictHistory", histList);

        net.minecraft.nbt.ListTag sirenList = new net.minecraft.nbt.ListTag();
        for (long sirenPos : sirenPositions) {
            CompoundTag st = new CompoundTag();
            st.putLong("Pos", sirenPos);
            sirenList.add(st);
        }
        tag.put("SirenPositions", sirenList);

        return tag;
    }

    /**
     * Replaces every collection with a new one instead of clearing the old one, so references that
     * getters handed out earlier stop tracking this faction. lastSirenBroadcastState is not
     * touched.
     */
    public void deserializeNBT(CompoundTag tag) {
        this.id = tag.getUUID("ID");
        this.name = tag.getString("Name");
        this.slug = tag.getString("Slug");
        this.color = tag.getInt("Color");
        // valueOf throws IllegalArgumentException on an unknown tier name, unlike the government
        // field, which has a fallback.
        this.tier = FactionTier.valueOf(tag.getString("Tier"));
        this.creationTime = tag.getLong("CreationTime");
        this.lastBorderTime = tag.getLong("LastBorderTime");
        // Tags without AgeTicks load an age of 0.
        this.ageTicks = tag.contains("AgeTicks") ? tag.getLong("AgeTicks") : 0L;
        this.rallyX = tag.getInt("RallyX");
        this.rallyY = tag.getInt("RallyY");
        this.rallyZ = tag.getInt("RallyZ");
        this.rallyReason = tag.getString("RallyReason");
        this.rallyTime = tag.getLong("RallyTime");
        this.rallyExpireTime = tag.getLong("RallyExpireTime");
        this.warData.deserializeNBT(tag.getCompound("WarData"));

        this.members = new HashMap<>();
        // getList with TAG_COMPOUND returns an empty list when the key is absent or holds another
        // element type, so missing sections load as empty.
        net.minecraft.nbt.ListTag memberList = tag.getList("Members", Tag.TAG_COMPOUND);
        for (int i = 0; i < memberList.size(); i++) {
            CompoundTag m = memberList.getCompound(i);
            UUID uuid = m.getUUID("Player");
            // valueOf throws on an unknown rank name, which stops the load partway through.
            FactionRank rank = FactionRank.valueOf(m.getString("Rank"));
            members.put(uuid, rank);
        }

        this.claimedChunks = new HashSet<>();
        net.minecraft.nbt.ListTag chunkList = tag.getList("ClaimedChunks", Tag.TAG_COMPOUND);
        for (int i = 0; i < chunkList.size(); i++) {
            CompoundTag c = chunkList.getCompound(i);
            claimedChunks.add(c.getLong("Chunk"));
        }

        this.chunkPlots = new HashMap<>();
        this.plotPermissions = new HashMap<>();
        net.minecraft.nbt.ListTag plotList = tag.getList("ChunkPlots", Tag.TAG_COMPOUND);
        for (int i = 0; i < plotList.size(); i++) {
            CompoundTag pt = plotList.getCompound(i);
            long chunk = pt.getLong("Chunk");
            chunkPlots.put(chunk, pt.getUUID("Owner"));
            net.minecraft.nbt.ListTag permList = pt.getList("Permissions", Tag.TAG_COMPOUND);
            Set<UUID> perms = new HashSet<>();
            for (int j = 0; j < permList.size(); j++) perms.add(permList.getCompound(j).getUUID("Player"));
            // Empty guest sets are not stored, so plotPermissions.get returns null for plots
            // without guests.
            if (!perms.isEmpty()) plotPermissions.put(chunk, perms);
        }

        this.cap1X = tag.getInt("Cap1X"); this.cap1Z = tag.getInt("Cap1Z");
        this.cap2X = tag.getInt("Cap2X"); this.cap2Z = tag.getInt("Cap2Z");
        this.cap3X = tag.getInt("Cap3X"); this.cap3Z = tag.getInt("Cap3Z");
        this.cap4X = tag.getInt("Cap4X"); this.cap4Z = tag.getInt("Cap4Z");
        this.hasCapital = tag.getBoolean("HasCap");
        // A missing key defaults to HIERARCHICAL, and parse handles unknown names.
        this.government = tag.contains("Government") ? FactionGovernment.parse(tag.getString("Government")) : FactionGovernment.HIERARCHICAL;

        // Load capital chunks — migrate from old format if needed
        this.capitalChunks = new HashSet<>();
        // Data with this key carries the full set. Otherwise, and only when HasCap was saved as
        // true, the four piece positions seed the set.
        if (tag.contains("CapitalChunks")) {
            for (long l : tag.getLongArray("CapitalChunks")) capitalChunks.add(l);
        } else if (hasCapital) {
            // Migrate old format: seed from the four stored capital pieces
            capitalChunks.add(ChunkPos.asLong(cap1X, cap1Z));
            // Pieces that share a chunk collapse into one entry in the set.
            capitalChunks.add(ChunkPos.asLong(cap2X, cap2Z));
            capitalChunks.add(ChunkPos.asLong(cap3X, cap3Z));
            capitalChunks.add(ChunkPos.asLong(cap4X, cap4Z));
        }

        this.pendingBorderChunks = new HashSet<>();
        net.minecraft.nbt.ListTag pendingList = tag.getList("PendingBorders", Tag.TAG_COMPOUND);
        // Pending borders, allies, requests and cooldowns each start empty and take in only the
        // saved entries.
        for (int i = 0; i < pendingList.size(); i++) pendingBorderChunks.add(pendingList.getCompound(i).getLong("Chunk"));

        this.allies = new HashSet<>();
        net.minecraft.nbt.ListTag allyList = tag.getList("Allies", Tag.TAG_COMPOUND);
        for (int i = 0; i < allyList.size(); i++) allies.add(allyList.getCompound(i).getUUID("Ally"));

        this.allianceBreakCooldowns = new HashMap<>();
        net.minecraft.nbt.ListTag allyCooldownList = tag.getList("AllyCooldowns", Tag.TAG_COMPOUND);
        for (int i = 0; i < allyCooldownList.size(); i++) {
            CompoundTag cd = allyCooldownList.getCompound(i);
            allianceBreakCooldowns.put(cd.getUUID("Faction"), cd.getLong("End"));
        }

        this.incomingAllianceRequests = new HashSet<>();
        net.minecraft.nbt.ListTag reqList = tag.getList("IncomingRequests", Tag.TAG_COMPOUND);
        for (int i = 0; i < reqList.size(); i++) incomingAllianceRequests.add(reqList.getCompound(i).getUUID("Req"));

        this.incomingMessages = new ArrayList<>();
        net.minecraft.nbt.ListTag msgList = tag.getList("IncomingMessages", Tag.TAG_COMPOUND);
        for (int i = 0; i < msgList.size(); i++) {
            CompoundTag mt = msgList.getCompound(i);
            incomingMessages.add(new String[]{mt.getString("From"), mt.getString("Player"), mt.getString("Text")});
        }

        this.conflictHistory = new ArrayList<>();
        net.minecraft.nbt.ListTag histList = tag.getList("ConflictHistory", Tag.TAG_COMPOUND);
        // Entries already carry their timestamps and stay newest-first; nothing trims them back to
        // 30 on load.
        for (int i = 0; i < histList.size(); i++) conflictHistory.add(histList.getCompound(i).getString("Entry"));

        this.sirenPositions = new HashSet<>();
        net.minecraft.nbt.ListTag sirenList = tag.getList("SirenPositions", Tag.TAG_COMPOUND);
        for (int i = 0; i < sirenList.size(); i++) sirenPositions.add(sirenList.getCompound(i).getLong("Pos"));
    }
}
