/*
 * Checks destroyBlock calls made through ServerLevel in the afterHitBlock method of two projectile
 * classes. The projectile itself is passed to the protection handler, and a refused position keeps
 * its block.
 */
package me.lanralio.factionfriction.mixin.superbwarfare;

import me.lanralio.factionfriction.event.protection.SelfManagedExplosionProtectionHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = {
        "com.atsuishio.superbwarfare.entity.projectile.CannonShellEntity",
        "com.atsuishio.superbwarfare.entity.projectile.MediumRocketEntity"
}, remap = false)
public class ServerProjectileBlockDestructionMixin {

    // The target names ServerLevel.destroyBlock, so calls made through a Level-typed reference do
    // not match. require = 1 needs at least one match in afterHitBlock.
    @Redirect(
            method = "afterHitBlock",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerLevel;destroyBlock(Lnet/minecraft/core/BlockPos;Z)Z"
            ),
            require = 1,
            remap = false
    )
    private boolean factionfriction$protectBlock(
            ServerLevel level,
            BlockPos pos,
            boolean drop
    ) {
        // The projectile instance is the source, cast through Object to Entity.
        if (!SelfManagedExplosionProtectionHandler.canDestroyClaimedBlock(
                level,
                pos,
                (Entity) (Object) this
        )) {
            // False matches what destroyBlock returns when nothing was removed.
            return false;
        }

        return level.destroyBlock(pos, drop);
    }
}
