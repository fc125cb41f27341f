/*
 * Holds a flat set of mutable war fields: the enemy faction and its justification, the war and
 * raid flags, one single-chunk attack with its timers, score counters, surrender state, and
 * optional draft and active OperationData. serializeNBT writes every field under short keys, and
 * deserializeNBT reads them back into this same instance, nesting each present operation through
 * OperationData's own serialization. reset returns the war to idle but keeps the score counters,
 * the attack chunk coordinates and both cooldowns.
 */
package me.lanralio.factionfriction.faction;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public class WarData {

    // --- Declaration & Justification ---
    public UUID enemyFactionId = null;
    public boolean isJustifying = false;
    public long justificationReadyTime = 0;

    // --- Active War/Raid Status ---
    public boolean isRaidActive = false;
    public boolean isWarActive = false;
    public long endTime = 0;
    public boolean incomingPeaceRequest = false;

    // --- Single Attack ---
    public int attackChunkX = 0;
    public int attackChunkZ = 0;
    public boolean isAttackActive = false;
    public boolean isPrepPhase = false;
    public int prepTimeRemaining = 0;

    public int blocksBrokenInAttack = 0;
    public int captureTimeRemaining = 0;
    public int defenseTimeRemaining = 0;

    // --- War Score & History ---
    public int kills = 0;
    public int landGained = 0;
    public int landLost = 0;
    public int playersKilled = 0;
    public boolean isSurrendering = false;
    public int surrenderTimeRemaining = 0;

    public boolean isAttackerSide = false;

    /**
     * Two separate operation slots, one for the draft being planned and one for the operation in
     * progress; each is saved only when it is not null.
     */
    public OperationData draftOperation = null;
    public OperationData activeOperation = null;
    public long operationCooldownEnd = 0;
    public long raidCooldownEnd = 0;
    public String justificationReason = "";
    public boolean awaitingAdminApproval = false;

    /**
     * Keys here must match those read in deserializeNBT exactly, since a mismatched key is not
     * reported and simply loads as the getter's default.
     */
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        if (this.enemyFactionId != null) tag.putUUID("Enemy", this.enemyFactionId);
        tag.putBoolean("Justifying", this.isJustifying);
        tag.putLong("JustifyReady", this.justificationReadyTime);

        tag.putBoolean("RaidActive", this.isRaidActive);
        tag.putBoolean("WarActive", this.isWarActive);
        tag.putLong("EndTime", this.endTime);
        tag.putBoolean("IncomingPeace", this.incomingPeaceRequest);

        tag.putInt("AtkX", this.attackChunkX);
        tag.putInt("AtkZ", this.attackChunkZ);
        tag.putBoolean("AtkActive", this.isAttackActive);
        tag.putBoolean("IsPrepPhase", this.isPrepPhase);
        tag.putInt("PrepTimeRem", this.prepTimeRemaining);

        tag.putInt("BlocksBroken", this.blocksBrokenInAttack);
        tag.putInt("CapTimeRem", this.captureTimeRemaining);
        tag.putInt("DefTimeRem", this.defenseTimeRemaining);

        tag.putInt("Kills", this.kills);
        tag.putInt("LandGained", this.landGained);
        tag.putInt("LandLost", this.landLost);
        tag.putInt("PlayersKilled", this.playersKilled);
        tag.putBoolean("IsSurrendering", this.isSurrendering);
        tag.putInt("SurrTimeRem", this.surrenderTimeRemaining);
        tag.putBoolean("IsAttackerSide", this.isAttackerSide);
        if (this.draftOperation != null) tag.put("DraftOperation", this.draftOperation.serializeNBT());
        if (this.activeOperation != null) tag.put("ActiveOperation", this.activeOperation.serializeNBT());
        tag.putLong("OperationCooldown", this.operationCooldownEnd);
        tag.putLong("RaidCooldown", this.raidCooldownEnd);
        tag.putString("JustificationReason", this.justificationReason);
        tag.putBoolean("AwaitingAdminApproval", this.awaitingAdminApproval);

        return tag;
    }

    /**
     * Overwrites this instance in place rather than returning a new one; every field except
     * enemyFactionId is assigned whether or not its key exists, so absent keys take defaults such
     * as 0 or false.
     */
    public void deserializeNBT(CompoundTag tag) {
        if (tag.hasUUID("Enemy")) this.enemyFactionId = tag.getUUID("Enemy");
        this.isJustifying = tag.getBoolean("Justifying");
        this.justificationReadyTime = tag.getLong("JustifyReady");

        this.isRaidActive = tag.getBoolean("RaidActive");
        this.isWarActive = tag.getBoolean("WarActive");
        this.endTime = tag.getLong("EndTime");
        this.incomingPeaceRequest = tag.getBoolean("IncomingPeace");

        this.attackChunkX = tag.getInt("AtkX");
        this.attackChunkZ = tag.getInt("AtkZ");
        this.isAttackActive = tag.getBoolean("AtkActive");
        this.isPrepPhase = tag.getBoolean("IsPrepPhase");
        this.prepTimeRemaining = tag.getInt("PrepTimeRem");

        this.blocksBrokenInAttack = tag.getInt("BlocksBroken");
        this.captureTimeRemaining = tag.getInt("CapTimeRem");
        this.defenseTimeRemaining = tag.getInt("DefTimeRem");

        this.kills = tag.getInt("Kills");
        this.landGained = tag.getInt("LandGained");
        this.landLost = tag.getInt("LandLost");
        this.playersKilled = tag.getInt("PlayersKilled");
        this.isSurrendering = tag.getBoolean("IsSurrendering");
        this.surrenderTimeRemaining = tag.getInt("SurrTimeRem");
        this.isAttackerSide = tag.getBoolean("IsAttackerSide");
        // contains checks only that the key exists, and a missing operation key sets the slot to
        // null instead of keeping the old value.
        this.draftOperation = tag.contains("DraftOperation") ? OperationData.deserializeNBT(tag.getCompound("DraftOperation")) : null;
        this.activeOperation = tag.contains("ActiveOperation") ? OperationData.deserializeNBT(tag.getCompound("ActiveOperation")) : null;
        this.operationCooldownEnd = tag.getLong("OperationCooldown");
        this.raidCooldownEnd = tag.getLong("RaidCooldown");
        this.justificationReason = tag.getString("JustificationReason");
        this.awaitingAdminApproval = tag.getBoolean("AwaitingAdminApproval");
    }

    /**
     * Leaves kills, landGained, landLost, playersKilled, attackChunkX, attackChunkZ,
     * operationCooldownEnd and raidCooldownEnd unchanged, so score and cooldowns outlive a reset;
     * nulling both operation slots drops the draft and the active operation together.
     */
    public void reset() {
        this.enemyFactionId = null;
        this.isJustifying = false;
        this.justificationReadyTime = 0;

        this.isRaidActive = false;
        this.isWarActive = false;
        this.endTime = 0;
        this.incomingPeaceRequest = false;

        this.isAttackActive = false;
        this.isPrepPhase = false;
        this.prepTimeRemaining = 0;

        this.blocksBrokenInAttack = 0;
        this.captureTimeRemaining = 0;
        this.defenseTimeRemaining = 0;

        this.isSurrendering = false;
        this.surrenderTimeRemaining = 0;
        this.isAttackerSide = false;
        this.draftOperation = null;
        this.activeOperation = null;
        this.justificationReason = "";
        this.awaitingAdminApproval = false;
    }

    /**
     * Looks only in the active operation, so a chunk targeted only by the draft is not found, and
     * the result is null when there is no active operation.
     */
    public OperationAttack getAttack(long chunkLong) {
        return this.activeOperation == null ? null : this.activeOperation.getAttack(chunkLong);
    }

    /**
     * Tests the state field, not OperationData.isResolved, so an active operation whose attacks
     * are all resolved still counts as unresolved until its state is set to COMPLETED.
     */
    public boolean hasUnresolvedOperation() {
        return this.activeOperation != null && this.activeOperation.state != OperationData.State.COMPLETED;
    }
}
