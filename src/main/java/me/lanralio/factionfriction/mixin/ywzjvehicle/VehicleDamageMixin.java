/*
 * Blocks damage to vehicles from an optional vehicle mod wherever claim rules forbid it. Both
 * damage entry points, hurt and hurtServer, call EntityClaimProtection.shouldCancelDamage with the
 * vehicle and the damage source before the method body runs.
 */
package me.lanralio.factionfriction.mixin.ywzjvehicle;

import me.lanralio.factionfriction.event.protection.EntityClaimProtection;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Cancels vehicle {@code hurt}/{@code hurtServer} when {@link EntityClaimProtection} says the
 * damage should not apply.
 */
@Pseudo
@Mixin(targets = "org.ywzj.vehicle.entity.vehicle.AbstractVehicle", remap = false)
public class VehicleDamageMixin {

    /**
     * With require = 0, loading continues when this method name is absent, so whichever of hurt or
     * hurtServer exists still gets hooked.
     */
    @Inject(method = "hurt",
            at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void factionfriction$protectClaimedVehicle(DamageSource source, float amount,
            CallbackInfoReturnable<Boolean> cir) {
        if (EntityClaimProtection.shouldCancelDamage((Entity) (Object) this, source)) {
            // Setting a return value cancels the call at its head, so no damage is applied and
            // callers see false.
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "hurtServer",
            at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void factionfriction$protectClaimedVehicleServer(ServerLevel level, DamageSource source, float amount,
            CallbackInfoReturnable<Boolean> cir) {
        if (EntityClaimProtection.shouldCancelDamage((Entity) (Object) this, source)) {
            cir.setReturnValue(false);
        }
    }
}
