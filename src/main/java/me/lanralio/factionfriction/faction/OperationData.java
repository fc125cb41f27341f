/*
 * Holds one planned or running operation between two factions and saves it to and loads it from
 * Minecraft NBT. Targets are kept as a list of OperationAttack entries, each found by a chunk
 * long, and the player assignment maps, captured chunks and saved plot owners use that same long.
 * serializeNBT writes every field and collection, and the static deserializeNBT builds a fresh
 * instance from such a tag, so the keys used by the two must stay matched. getAttack and
 * isResolved only read the attack list that other code fills in.
 */
package me.lanralio.factionfriction.faction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public class OperationData {
    /**
     * States are saved by enum name, so renaming a constant makes older saves load as DRAFT
     * through the fallback in deserializeNBT.
     */
    public enum State {
        DRAFT, PREPARING, ACTIVE, ABORTING, COMPLETED
    }

    /**
     * A random id is assigned at construction, and deserializeNBT replaces it only when the tag
     * carries an Id, so a tag without one gets a new id on every load.
     */
    public UUID id = UUID.randomUUID();
    public String name = "Operation";
    public UUID attackerFactionId;
    public UUID defenderFactionId;
    public boolean raid;
    public State state = State.DRAFT;
    public int prepTimeRemaining;
    public int abortTimeRemaining;
    public long createdTime = System.currentTimeMillis();
    public final List<OperationAttack> attacks = new ArrayList<>();
    /**
     * Each map holds one chunk long per player UUID, so a player has at most one assignment per
     * side, and putting the same player again replaces the earlier chunk.
     */
    public final Map<UUID, Long> attackerAssignments = new HashMap<>();
    public final Map<UUID, Long> defenderAssignments = new HashMap<>();
    public final Map<UUID, Long> supporterAssignments = new HashMap<>();
    public final Set<UUID> pendingSupportFactions = new HashSet<>();
    public final Set<UUID> approvedSupportFactions = new HashSet<>();
    public final Set<Long> capturedChunks = new HashSet<>();
    public final Map<Long, UUID> originalPlots = new HashMap<>();

    /**
     * Scans the attack list in order and returns the first attack whose chunk long matches, or
     * null when none targets that chunk, so callers must check for null.
     */
    public OperationAttack getAttack(long chunkLong) {
        for (OperationAttack attack : this.attacks) {
            if (attack.chunkLong() == chunkLong) {
                return attack;
            }
        }
        return null;
    }

    /**
     * An operation with no attacks is never resolved; otherwise every attack must report resolved,
     * so three attacks with one still open give false.
     */
    public boolean isResolved() {
        if (this.attacks.isEmpty()) {
            return false;
        }

        for (OperationAttack attack : this.attacks) {
            if (!attack.isResolved()) {
                return false;
            }
        }

        return true;
    }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Id", this.id);
        tag.putString("Name", this.name);
        // Faction ids are written only when set, and deserializeNBT reads them only when present,
        // so a null id loads back as null.
        if (this.attackerFactionId != null) tag.putUUID("Attacker", this.attackerFactionId);
        if (this.defenderFactionId != null) tag.putUUID("Defender", this.defenderFactionId);
        tag.putBoolean("Raid", this.raid);
        tag.putString("State", this.state.name());
        tag.putInt("Prep", this.prepTimeRemaining);
        tag.putInt("Abort", this.abortTimeRemaining);
        tag.putLong("Created", this.createdTime);

        ListTag attackList = new ListTag();
        for (OperationAttack attack : this.attacks) attackList.add(attack.serializeNBT());
        tag.put("Attacks", attackList);

        tag.put("AttackerAssignments", serializeAssignments(this.attackerAssignments));
        tag.put("DefenderAssignments", serializeAssignments(this.defenderAssignments));
        tag.put("SupporterAssignments", serializeAssignments(this.supporterAssignments));
        // Both support sets store each UUID in its own compound under the Faction key, which
        // deserializeUuids must read with the same key.
        tag.put("PendingSupport", serializeUuids(this.pendingSupportFactions, "Faction"));
        tag.put("ApprovedSupport", serializeUuids(this.approvedSupportFactions, "Faction"));

        ListTag capturedList = new ListTag();
        for (Long chunk : this.capturedChunks) {
            CompoundTag entry = new CompoundTag();
            entry.putLong("Chunk", chunk);
            capturedList.add(entry);
        }
        tag.put("Captured", capturedList);

        ListTag plotList = new ListTag();
        for (Map.Entry<Long, UUID> entry : this.originalPlots.entrySet()) {
            CompoundTag plot = new CompoundTag();
            plot.putLong("Chunk", entry.getKey());
            plot.putUUID("Owner", entry.getValue());
            plotList.add(plot);
        }
        tag.put("OriginalPlots", plotList);

        return tag;
    }

    /**
     * Fields guarded by a has-check keep their constructor values when the key is absent; the
     * other reads take the NBT getters' defaults, so a missing Prep loads as 0.
     */
    public static OperationData deserializeNBT(CompoundTag tag) {
        OperationData operation = new OperationData();
        if (tag.hasUUID("Id")) operation.id = tag.getUUID("Id");
        operation.name = tag.getString("Name");
        if (tag.hasUUID("Attacker")) operation.attackerFactionId = tag.getUUID("Attacker");
        if (tag.hasUUID("Defender")) operation.defenderFactionId = tag.getUUID("Defender");
        operation.raid = tag.getBoolean("Raid");

        // valueOf throws IllegalArgumentException for a name that matches no constant, and that
        // case falls back to DRAFT instead of failing the load.
        try {
            operation.state = State.valueOf(tag.getString("State"));
        } catch (IllegalArgumentException e) {
            operation.state = State.DRAFT;
        }

        operation.prepTimeRemaining = tag.getInt("Prep");
        operation.abortTimeRemaining = tag.getInt("Abort");
        operation.createdTime = tag.getLong("Created");

        // getList gives an empty list when the key is missing, so a tag without a collection loads
        // it empty.
        ListTag attacks = tag.getList("Attacks", Tag.TAG_COMPOUND);
        for (int i = 0; i < attacks.size(); i++) {
            operation.attacks.add(OperationAttack.deserializeNBT(attacks.getCompound(i)));
        }

        deserializeAssignments(tag.getList("AttackerAssignments", Tag.TAG_COMPOUND), operation.attackerAssignments);
        deserializeAssignments(tag.getList("DefenderAssignments", Tag.TAG_COMPOUND), operation.defenderAssignments);
        deserializeAssignments(tag.getList("SupporterAssignments", Tag.TAG_COMPOUND), operation.supporterAssignments);
        deserializeUuids(tag.getList("PendingSupport", Tag.TAG_COMPOUND), operation.pendingSupportFactions, "Faction");
        deserializeUuids(tag.getList("ApprovedSupport", Tag.TAG_COMPOUND), operation.approvedSupportFactions, "Faction");

        ListTag captured = tag.getList("Captured", Tag.TAG_COMPOUND);
        for (int i = 0; i < captured.size(); i++) {
            operation.capturedChunks.add(captured.getCompound(i).getLong("Chunk"));
        }

        ListTag plots = tag.getList("OriginalPlots", Tag.TAG_COMPOUND);
        for (int i = 0; i < plots.size(); i++) {
            CompoundTag plot = plots.getCompound(i);
            operation.originalPlots.put(plot.getLong("Chunk"), plot.getUUID("Owner"));
        }

        return operation;
    }

    /**
     * Writes each entry as a compound with Player and Chunk; the order follows HashMap iteration
     * and carries no meaning.
     */
    private static ListTag serializeAssignments(Map<UUID, Long> assignments) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, Long> entry : assignments.entrySet()) {
            CompoundTag assignment = new CompoundTag();
            assignment.putUUID("Player", entry.getKey());
            assignment.putLong("Chunk", entry.getValue());
            list.add(assignment);
        }
        return list;
    }

    private static void deserializeAssignments(ListTag list, Map<UUID, Long> assignments) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag assignment = list.getCompound(i);
            // If the list holds the same player twice, the chunk from the later entry wins.
            assignments.put(assignment.getUUID("Player"), assignment.getLong("Chunk"));
        }
    }

    private static ListTag serializeUuids(Set<UUID> values, String key) {
        ListTag list = new ListTag();
        for (UUID value : values) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID(key, value);
            list.add(entry);
        }
        return list;
    }

    private static void deserializeUuids(ListTag list, Set<UUID> values, String key) {
        for (int i = 0; i < list.size(); i++) {
            values.add(list.getCompound(i).getUUID(key));
        }
    }
}
