/*
 * Brackets detonate on four shell projectile classes with CbcMoreShellsProtectionContext begin and
 * end. Claim checks made during a detonation, such as the one in ClaimProtectionHelperMixin, and
 * any wells or vortexes it starts, then see the detonating shell as their source.
 */
package me.lanralio.factionfriction.mixin.cbcmoreshells;

import me.lanralio.factionfriction.compat.cbcmoreshells.CbcMoreShellsProtectionContext;

import net.minecraft.core.Position;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = {
        "com.example.cbcenhancedshells.shells.NukeShellProjectile",
        "com.example.cbcenhancedshells.shells.HBombShellProjectile",
        "com.example.cbcenhancedshells.shells.HBombMiniShellProjectile",
        "com.example.cbcenhancedshells.shells.PrototypeShellProjectile"
}, remap = false)
public class ShellDetonationMixin {

    @Inject(method = "detonate", at = @At("HEAD"), remap = false)
    private void factionfriction$beginProtectionContext(Position position, CallbackInfo ci) {
        // The Position argument is unused; only the shell entity itself becomes the source.
        CbcMoreShellsProtectionContext.begin((Entity) (Object) this);
    }

    @Inject(method = "detonate", at = @At("RETURN"), remap = false)
    private void factionfriction$endProtectionContext(Position position, CallbackInfo ci) {
        CbcMoreShellsProtectionContext.end();
    }
}
