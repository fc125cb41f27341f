/*
 * Guards the block removals that the aerial bomb entity makes from two of its hit lambdas. Each
 * Level.destroyBlock call there is first checked by the protection handler, and refused positions
 * are left standing.
 */
package me.lanralio.factionfriction.mixin.superbwarfare;

import me.lanralio.factionfriction.event.protection.SelfManagedExplosionProtectionHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "com.atsuishio.superbwarfare.entity.projectile.AerialBombEntity", remap = false)
public class AerialBlockDestructionMixin {

    /**
     * require = 2 makes Mixin fail at load unless at least two matching destroyBlock calls are
     * found across the named lambdas.
     */
    @Redirect(
            method = {"afterHitEntity$lambda$0", "afterHitBlock$lambda$2"},
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;destroyBlock(Lnet/minecraft/core/BlockPos;Z)Z"
            ),
            require = 2,
            remap = false
    )
    private static boolean factionfriction$protectBlock(
            Level level,
            BlockPos pos,
            boolean drop
    ) {
        // The handler is static, so there is no entity instance, and null is passed as the source.
        if (!SelfManagedExplosionProtectionHandler.canDestroyClaimedBlock(level, pos, null)) {
            // False matches what destroyBlock returns when no block was removed.
            return false;
        }

        return level.destroyBlock(pos, drop);
    }
}
