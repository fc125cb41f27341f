/*
 * Guards the block removals that the melon bomb entity makes from two of its hit lambdas. Each
 * ServerLevel.destroyBlock call is first checked by the protection handler, and refused positions
 * are kept.
 */
package me.lanralio.factionfriction.mixin.superbwarfare;

import me.lanralio.factionfriction.event.protection.SelfManagedExplosionProtectionHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "com.atsuishio.superbwarfare.entity.projectile.MelonBombEntity", remap = false)
public class MelonBombBlockDestructionMixin {

    /**
     * Only calls made through a ServerLevel-typed reference match this target. require = 2 needs
     * at least two such calls across both lambdas.
     */
    @Redirect(
            method = {"afterHitEntity$lambda$0", "afterHitBlock$lambda$2"},
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerLevel;destroyBlock(Lnet/minecraft/core/BlockPos;Z)Z"
            ),
            require = 2,
            remap = false
    )
    private static boolean factionfriction$protectBlock(
            ServerLevel level,
            BlockPos pos,
            boolean drop
    ) {
        // The handler is static, so there is no entity to pass, and the source is null.
        if (!SelfManagedExplosionProtectionHandler.canDestroyClaimedBlock(level, pos, null)) {
            return false;
        }

        // Allowed positions reach the real call with the same drop flag and return value.
        return level.destroyBlock(pos, drop);
    }
}
