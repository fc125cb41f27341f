/*
 * Applies one redirect to five projectile and vehicle classes. It intercepts Level.destroyBlock
 * inside any of the listed methods and lets the protection handler veto each position, with the
 * owning entity as the source. A target class need not contain every listed method.
 */
package me.lanralio.factionfriction.mixin.superbwarfare;

import me.lanralio.factionfriction.event.protection.SelfManagedExplosionProtectionHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = {
        "com.atsuishio.superbwarfare.entity.projectile.C4Entity",
        "com.atsuishio.superbwarfare.entity.projectile.FastThrowableProjectile",
        "com.atsuishio.superbwarfare.entity.projectile.SmallCannonShellEntity",
        "com.atsuishio.superbwarfare.entity.projectile.Tm62Entity",
        "com.atsuishio.superbwarfare.entity.vehicle.AnnihilatorEntity"
}, remap = false)
public class ProjectileBlockDestructionMixin {

    // Names that are missing from a class match nothing there. require = 1 only demands that at
    // least one destroyBlock call is found.
    @Redirect(
            method = {
                    "explode",
                    "afterHitBlock",
                    "destroyBlock",
                    "touchEntity",
                    "laserLength"
            },
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;destroyBlock(Lnet/minecraft/core/BlockPos;Z)Z"
            ),
            require = 1,
            remap = false
    )
    private boolean factionfriction$protectLevelBlock(
            Level level,
            BlockPos pos,
            boolean drop
    ) {
        // The cast relies on each target being an Entity. This lets the handler know which
        // projectile or vehicle is breaking the block.
        if (!SelfManagedExplosionProtectionHandler.canDestroyClaimedBlock(
                level,
                pos,
                (Entity) (Object) this
        )) {
            // Returning false reports the block as not destroyed and skips the real call.
            return false;
        }

        return level.destroyBlock(pos, drop);
    }
}
