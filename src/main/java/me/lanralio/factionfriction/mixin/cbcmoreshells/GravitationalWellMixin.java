/*
 * Wraps each update of an active gravitational well in the protection context of the shell that
 * GravitationalWellManagerMixin linked to it; wells with no linked shell update without one.
 */
package me.lanralio.factionfriction.mixin.cbcmoreshells;

import me.lanralio.factionfriction.compat.cbcmoreshells.CbcMoreShellsProtectionContext;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Restores the originating shell's protection context while a well updates, and ends it
 * only if it was begun here.
 */
@Mixin(targets = "com.example.cbcenhancedshells.GravitationalWellManager$ActiveWell", remap = false)
public class GravitationalWellMixin {

    /**
     * Set at HEAD and read at RETURN of the same update, so end is called only to match a begin
     * made for this well and does not close a context opened by an outer caller.
     */
    @Unique
    private boolean factionfriction$hasProtectionContext;

    @Inject(method = "update", at = @At("HEAD"), remap = false)
    private void factionfriction$beginProtectionContext(CallbackInfo ci) {
        Entity source = CbcMoreShellsProtectionContext.sourceFor(this);
        factionfriction$hasProtectionContext = source != null;
        if (source != null) {
            CbcMoreShellsProtectionContext.begin(source);
        }
    }

    @Inject(method = "update", at = @At("RETURN"), remap = false)
    private void factionfriction$endProtectionContext(CallbackInfo ci) {
        if (factionfriction$hasProtectionContext) {
            CbcMoreShellsProtectionContext.end();
        }
        // Reset so the next update starts from false.
        factionfriction$hasProtectionContext = false;
    }
}
