/*
 * Cancels damage to the vehicle base entity when the entity protection check says the source may
 * not harm it. Both hurt and hurtServer are hooked at their start. With require = 0, loading still
 * succeeds if either method is absent. A cancelled call returns false to its caller.
 */
package me.lanralio.factionfriction.mixin.superbwarfare;

import me.lanralio.factionfriction.event.protection.EntityClaimProtection;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity", remap = false)
public class VehicleDamageMixin {

    /**
     * require = 0 lets the mixin apply even if the target has no hurt method with this signature.
     */
    @Inject(
            method = "hurt",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    private void factionfriction$protectClaimedVehicle(
            DamageSource source,
            float amount,
            CallbackInfoReturnable<Boolean> cir
    ) {
        if (EntityClaimProtection.shouldCancelDamage((Entity) (Object) this, source)) {
            // Setting a return value at HEAD cancels the call, so the original method body does
            // not run.
            cir.setReturnValue(false);
        }
    }

    @Inject(
            method = "hurtServer",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    private void factionfriction$protectClaimedVehicleServer(
            ServerLevel level,
            DamageSource source,
            float amount,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // Same check as in hurt. The extra ServerLevel argument is not used.
        if (EntityClaimProtection.shouldCancelDamage((Entity) (Object) this, source)) {
            cir.setReturnValue(false);
        }
    }
}
