/*
 * Runs each update and doFinale of an active vortex inside the protection context of the shell
 * that VortexManagerMixin linked to it; vortexes with no linked shell run without one.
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
 * Restores the originating shell's protection context while a vortex updates or finishes,
 * and ends it only if it was begun here.
 */
@Mixin(targets = "com.example.cbcenhancedshells.VortexTornadoManager$ActiveVortex", remap = false)
public class VortexMixin {

    /**
     * Shared by both methods and set at HEAD, then read at the matching RETURN, so end is called
     * only when this vortex's HEAD hook began a context.
     */
    @Unique
    private boolean factionfriction$hasProtectionContext;

    @Inject(method = {"update", "doFinale"}, at = @At("HEAD"), remap = false)
    private void factionfriction$beginProtectionContext(CallbackInfo ci) {
        Entity source = CbcMoreShellsProtectionContext.sourceFor(this);
        factionfriction$hasProtectionContext = source != null;
        if (source != null) {
            CbcMoreShellsProtectionContext.begin(source);
        }
    }

    @Inject(method = {"update", "doFinale"}, at = @At("RETURN"), remap = false)
    private void factionfriction$endProtectionContext(CallbackInfo ci) {
        if (factionfriction$hasProtectionContext) {
            CbcMoreShellsProtectionContext.end();
        }
        // Cleared so the flag does not stay true between calls.
        factionfriction$hasProtectionContext = false;
    }
}
