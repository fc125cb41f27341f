/*
 * Redirects the hit-type check inside the black hole spell entity's griefing routine, so that a
 * block hit the protection handler refuses is reported as MISS instead of a block hit. The black
 * hole entity itself is passed to the handler as the source. Non-block hits, and block hits the
 * handler allows, keep their real type.
 */
package me.lanralio.factionfriction.mixin.ironsspellbooks;

import me.lanralio.factionfriction.event.protection.SelfManagedExplosionProtectionHandler;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "io.redspace.ironsspellbooks.entity.spells.black_hole.BlackHole", remap = false)
public class BlackHoleMixin {

    @Redirect(
            method = "handleSpellGriefing",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/phys/HitResult;getType()Lnet/minecraft/world/phys/HitResult$Type;",
                    remap = true
            ),
            remap = false
    )
    private HitResult.Type factionfriction$protectClaimedBlocks(HitResult hitResult) {
        // Only block hits carry a position to check, so entity hits and misses skip the claim
        // lookup entirely.
        if (hitResult instanceof BlockHitResult blockHitResult) {
            // Casting through Object gives the black hole entity this mixin is applied to, and its
            // level is used for the claim lookup.
            Level level = ((Entity) (Object) this).level();

            if (!SelfManagedExplosionProtectionHandler.canDestroyClaimedBlock(
                    level,
                    blockHitResult.getBlockPos(),
                    (Entity) (Object) this
            )) {
                // MISS is what the redirected getType call now returns for a refused block.
                return HitResult.Type.MISS;
            }
        }

        return hitResult.getType();
    }
}
