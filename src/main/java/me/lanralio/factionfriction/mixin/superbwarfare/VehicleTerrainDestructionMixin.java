/*
 * Links the vehicle that is colliding to block destruction inside
 * VehicleMotionUtils.collideBlocks. The vehicle is stored in a thread-local at the method's HEAD
 * and cleared at RETURN. Two lambdas of collideBlocks read it while their destroyBlock calls are
 * redirected through the protection handler. The order matters: a lambda sees a vehicle only while
 * collideBlocks is running on the same thread.
 */
package me.lanralio.factionfriction.mixin.superbwarfare;

import me.lanralio.factionfriction.event.protection.SelfManagedExplosionProtectionHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.atsuishio.superbwarfare.entity.vehicle.utils.VehicleMotionUtils", remap = false)
public class VehicleTerrainDestructionMixin {

    // Vehicle currently colliding, so the lambdas inside collideBlocks can see it
    private static final ThreadLocal<Entity> factionfriction$vehicle = new ThreadLocal<>();

    @Inject(
            method = "collideBlocks",
            at = @At("HEAD"),
            require = 0,
            remap = false
    )
    private static void factionfriction$beginCollision(
            @Coerce Object vehicle,
            CallbackInfo ci
    ) {
        // A ThreadLocal keeps collisions running on different threads from seeing each other's
        // vehicle.
        factionfriction$vehicle.set((Entity) vehicle);
    }

    @Inject(
            method = "collideBlocks",
            at = @At("RETURN"),
            require = 0,
            remap = false
    )
    private static void factionfriction$endCollision(
            @Coerce Object vehicle,
            CallbackInfo ci
    ) {
        // Clearing after a normal return means a later lambda call outside a collision gets null
        // rather than an old vehicle.
        factionfriction$vehicle.remove();
    }

    /**
     * The redirect handler is static and reads the vehicle from the thread-local rather than from
     * this. require = 2 expects a match in each named lambda.
     */
    @Redirect(
            method = {
                    "collideBlocks$lambda$10",
                    "collideBlocks$lambda$12"
            },
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;destroyBlock(Lnet/minecraft/core/BlockPos;Z)Z"
            ),
            require = 2,
            remap = false
    )
    private static boolean factionfriction$protectTerrain(
            Level level,
            BlockPos pos,
            boolean drop
    ) {
        // get returns null when no collideBlocks call is active on this thread, and null is then
        // passed as the source.
        if (!SelfManagedExplosionProtectionHandler.canDestroyClaimedBlock(
                level,
                pos,
                factionfriction$vehicle.get()
        )) {
            return false;
        }

        // Allowed positions fall through to the real destroyBlock call with the original drop
        // flag.
        return level.destroyBlock(pos, drop);
    }
}
