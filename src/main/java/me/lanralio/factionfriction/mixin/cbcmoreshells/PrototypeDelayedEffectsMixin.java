/*
 * Puts the prototype shell back into CbcMoreShellsProtectionContext while the lambda bodies of its
 * plasma, disintegration and singularity detonations run. These are separate methods from
 * detonate, so the bracket from ShellDetonationMixin does not cover them if they run after
 * detonate returns.
 */
package me.lanralio.factionfriction.mixin.cbcmoreshells;

import me.lanralio.factionfriction.compat.cbcmoreshells.CbcMoreShellsProtectionContext;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.example.cbcenhancedshells.shells.PrototypeShellProjectile", remap = false)
public class PrototypeDelayedEffectsMixin {

    @Inject(method = {
            "lambda$detonatePlasma$3",
            "lambda$detonateDisintegration$2",
            "lambda$detonateSingularity$0"
    }, at = @At("HEAD"), remap = false)
    private void factionfriction$beginProtectionContext(CallbackInfo ci) {
        CbcMoreShellsProtectionContext.begin((Entity) (Object) this);
    }

    /**
     * Each of the three lambdas gets a matching end at RETURN, pairing with the begin above.
     */
    @Inject(method = {
            "lambda$detonatePlasma$3",
            "lambda$detonateDisintegration$2",
            "lambda$detonateSingularity$0"
    }, at = @At("RETURN"), remap = false)
    private void factionfriction$endProtectionContext(CallbackInfo ci) {
        CbcMoreShellsProtectionContext.end();
    }
}
