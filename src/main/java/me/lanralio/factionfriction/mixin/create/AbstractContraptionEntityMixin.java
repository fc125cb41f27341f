/*
 * Gives each Create contraption entity a faction-owner UUID through the FactionOwnedContraption
 * interface, and guards player interaction with the contraption. CreateClaimProtection sets the
 * owner whenever a contraption is attached. The owner is written to the entity's save data when
 * non-null and read back on load. Interactions are checked before Create handles them, and a
 * refused one returns false.
 */
package me.lanralio.factionfriction.mixin.create;

import com.simibubi.create.content.contraptions.Contraption;

import java.util.UUID;

import me.lanralio.factionfriction.compat.create.CreateClaimProtection;
import me.lanralio.factionfriction.compat.create.FactionOwnedContraption;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.simibubi.create.content.contraptions.AbstractContraptionEntity", remap = false)
public class AbstractContraptionEntityMixin implements FactionOwnedContraption {

    /**
     * Save-data key for the owner; renaming it makes owners saved under the old key load as null.
     */
    @Unique
    private static final String FACTIONFRICTION$CONTRAPTION_OWNER_KEY = "FactionFrictionContraptionOwner";

    /**
     * Null means no owner is recorded.
     */
    @Unique
    private UUID factionfriction$contraptionFactionOwner;

    @Override
    public UUID factionfriction$getContraptionFactionOwner() {
        return this.factionfriction$contraptionFactionOwner;
    }

    @Override
    public void factionfriction$setContraptionFactionOwner(UUID factionOwner) {
        this.factionfriction$contraptionFactionOwner = factionOwner;
    }

    @Inject(method = "setContraption", at = @At("RETURN"), remap = false)
    private void factionfriction$assignOwner(Contraption contraption, CallbackInfo ci) {
        // Passes this entity as a FactionOwnedContraption so CreateClaimProtection can store the
        // owner through the setter. The call runs at RETURN, after the body of setContraption has
        // finished.
        CreateClaimProtection.assignContraptionOwner(this, contraption);
    }

    @Inject(method = "writeAdditional", at = @At("TAIL"), remap = false)
    private void factionfriction$saveOwner(CompoundTag compound, HolderLookup.Provider registries, boolean spawnPacket, CallbackInfo ci) {
        // A null owner writes no key, and loadOwner turns a missing key back into null.
        if (this.factionfriction$contraptionFactionOwner != null)
            compound.putUUID(FACTIONFRICTION$CONTRAPTION_OWNER_KEY, this.factionfriction$contraptionFactionOwner);
    }

    @Inject(method = "readAdditional", at = @At("TAIL"), remap = false)
    private void factionfriction$loadOwner(CompoundTag compound, boolean spawnPacket, CallbackInfo ci) {
        // Resets to null when the key is missing, so a reloaded entity never keeps an owner that
        // its data does not hold.
        this.factionfriction$contraptionFactionOwner = compound.hasUUID(FACTIONFRICTION$CONTRAPTION_OWNER_KEY) ? compound.getUUID(FACTIONFRICTION$CONTRAPTION_OWNER_KEY) : null;
    }

    @Inject(method = "handlePlayerInteraction", at = @At("HEAD"), cancellable = true, remap = false)
    private void factionfriction$protectInteraction(Player player, BlockPos localPos, Direction side, InteractionHand interactionHand, CallbackInfoReturnable<Boolean> cir) {
        // Runs at HEAD so that Create's own interaction handling is skipped whenever the check
        // fails, and the caller gets false.
        if (!CreateClaimProtection.canInteract(this, player, localPos))
            cir.setReturnValue(false);
    }
}
