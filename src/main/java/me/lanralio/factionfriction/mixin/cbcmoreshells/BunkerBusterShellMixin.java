/*
 * Wraps each tick of the bunker buster shell projectile in a CbcMoreShellsProtectionContext, so
 * claim checks made during the tick can see which shell entity is acting.
 */
package me.lanralio.factionfriction.mixin.cbcmoreshells;

import me.lanralio.factionfriction.compat.cbcmoreshells.CbcMoreShellsProtectionContext;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.example.cbcenhancedshells.shells.BunkerBusterShellProjectile", remap = false)
public class BunkerBusterShellMixin {

    /**
     * This begin and the end below are paired around the whole tick body.
     */
    @Inject(method = "tick", at = @At("HEAD"), remap = false)
    private void factionfriction$beginProtectionContext(CallbackInfo ci) {
        CbcMoreShellsProtectionContext.begin((Entity) (Object) this);
    }

    @Inject(method = "tick", at = @At("RETURN"), remap = false)
    private void factionfriction$endProtectionContext(CallbackInfo ci) {
        CbcMoreShellsProtectionContext.end();
    }
}
