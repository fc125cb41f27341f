/*
 * Adds claim protection to Create's stationary block-breaking block entities. After Create's own
 * canBreak decides, a true answer is turned into false when CreateClaimProtection rejects this
 * breaker.
 */
package me.lanralio.factionfriction.mixin.create;

import me.lanralio.factionfriction.compat.create.CreateClaimProtection;

import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.simibubi.create.content.kinetics.base.BlockBreakingKineticBlockEntity", remap = false)
public class BlockBreakingKineticBlockEntityMixin {

    @Inject(method = "canBreak", at = @At("RETURN"), cancellable = true, remap = false)
    private void factionfriction$protectClaim(BlockState state, float destroySpeed, CallbackInfoReturnable<Boolean> cir) {
        // A false from Create is left alone, so the claim check only ever narrows what may be
        // broken and is skipped when Create already refuses.
        if (cir.getReturnValue() && !CreateClaimProtection.canStationaryBreakerBreak(this))
            cir.setReturnValue(false);
    }
}
