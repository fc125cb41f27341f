/*
 * Adds a faction owner to every BlockEntity through the FactionOwnedBlockEntity interface and
 * carries it through the block entity's NBT save and load. The setter records a faction id and
 * marks the block entity changed. The saveAdditional hook then writes the id under a fixed key,
 * and the loadAdditional hook reads it back.
 */
package me.lanralio.factionfriction.mixin;

import java.util.UUID;

import me.lanralio.factionfriction.compat.create.FactionOwnedBlockEntity;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BlockEntity.class)
public class BlockEntityFactionOwnershipMixin implements FactionOwnedBlockEntity {

    /**
     * Fixed NBT key; renaming it would make owners saved under the old key read back as null.
     */
    @Unique
    private static final String FACTIONFRICTION$OWNER_KEY = "FactionFrictionFactionOwner";

    @Unique
    private UUID factionfriction$factionOwner;

    @Override
    public UUID factionfriction$getFactionOwner() {
        return this.factionfriction$factionOwner;
    }

    @Override
    public void factionfriction$setFactionOwner(UUID factionId) {
        // Passing null clears the owner; setChanged flags the chunk for saving so the new owner
        // reaches disk.
        this.factionfriction$factionOwner = factionId;
        ((BlockEntity) (Object) this).setChanged();
    }

    @Inject(method = "saveAdditional", at = @At("TAIL"))
    private void factionfriction$saveOwner(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo ci) {
        // No key is written for unowned block entities, so their saved data stays as it was.
        if (this.factionfriction$factionOwner != null) {
            tag.putUUID(FACTIONFRICTION$OWNER_KEY, this.factionfriction$factionOwner);
        }
    }

    @Inject(method = "loadAdditional", at = @At("TAIL"))
    private void factionfriction$loadOwner(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo ci) {
        // An absent key resets the field to null rather than keeping an owner already held in
        // memory.
        this.factionfriction$factionOwner = tag.hasUUID(FACTIONFRICTION$OWNER_KEY)
                ? tag.getUUID(FACTIONFRICTION$OWNER_KEY)
                : null;
    }
}
