/*
 * Describes one attack on a target chunk: its chunk coordinates, an allocation percentage, a
 * broken-block counter, three remaining-time counters and a state that ends as CAPTURED or
 * DEFENDED. serializeNBT and the static deserializeNBT write and read every field under short
 * keys.
 */
package me.lanralio.factionfriction.faction;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

public class OperationAttack {
    public int chunkX, chunkZ;
    public int allocationPercent;
    public int blocksBroken;

    public int captureTimeRemaining;
    public int defenseTimeRemaining;
    public int raidTimeRemaining;

    public enum State { PREPARING, ACTIVE, CAPTURED, DEFENDED }
    public State state = State.PREPARING;

    /**
     * Used by deserializeNBT, which then fills every field; state starts at PREPARING.
     */
    public OperationAttack() {}

    /**
     * blocksBroken starts at 0 and state at PREPARING.
     */
    public OperationAttack(int chunkX, int chunkZ, int allocationPercent,
                           int captureTime, int defenseTime, int raidTime) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.allocationPercent = allocationPercent;
        this.captureTimeRemaining = captureTime;
        this.defenseTimeRemaining = defenseTime;
        this.raidTimeRemaining = raidTime;
    }

    /**
     * Packs the coordinates the same way as ChunkPos.toLong, so the result can be compared with a
     * faction's claimed chunk keys.
     */
    public long chunkLong() {
        return ChunkPos.asLong(chunkX, chunkZ);
    }

    /**
     * PREPARING and ACTIVE count as unresolved.
     */
    public boolean isResolved() {
        return state == State.CAPTURED || state == State.DEFENDED;
    }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("X", chunkX);
        tag.putInt("Z", chunkZ);
        tag.putInt("Allocation", allocationPercent);
        tag.putInt("Blocks", blocksBroken);
        tag.putInt("Capture", captureTimeRemaining);
        tag.putInt("Defense", defenseTimeRemaining);
        tag.putInt("Raid", raidTimeRemaining);
        tag.putString("State", state.name());
        return tag;
    }

    /**
     * A static factory that returns a new instance, unlike Faction's deserializeNBT, which loads
     * into an existing object.
     */
    public static OperationAttack deserializeNBT(CompoundTag tag) {
        OperationAttack atk = new OperationAttack();
        atk.chunkX = tag.getInt("X");
        atk.chunkZ = tag.getInt("Z");
        atk.allocationPercent = tag.getInt("Allocation");
        atk.blocksBroken = tag.getInt("Blocks");
        atk.captureTimeRemaining = tag.getInt("Capture");
        atk.defenseTimeRemaining = tag.getInt("Defense");
        atk.raidTimeRemaining = tag.getInt("Raid");
        // A missing or unknown state name falls back to PREPARING instead of throwing.
        try { atk.state = State.valueOf(tag.getString("State")); } catch (IllegalArgumentException e) { atk.state = State.PREPARING; }
        return atk;
    }
}
