/*
 * Lets the faction claim rules veto block changes requested through the targeted helper's static
 * canModifyBlock check.
 */
package me.lanralio.factionfriction.mixin.cbcmoreshells;

import me.lanralio.factionfriction.compat.cbcmoreshells.CbcMoreShellsProtectionContext;
import me.lanralio.factionfriction.event.protection.SelfManagedExplosionProtectionHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.example.cbcenhancedshells.compat.ClaimProtectionHelper", remap = false)
public class ClaimProtectionHelperMixin {

    @Inject(method = "canModifyBlock", at = @At("HEAD"), cancellable = true, remap = false)
    private static void factionfriction$protectClaimedBlocks(ServerLevel level,
                                                             BlockPos pos,
                                                             CallbackInfoReturnable<Boolean> cir) {
        // The shell currently held by CbcMoreShellsProtectionContext is passed as the source, so
        // the shell that began the context is the one judged. A refusal forces false and skips the
        // helper's own logic, while approval leaves the helper's own answer in place.
        if (!SelfManagedExplosionProtectionHandler.canDestroyClaimedBlock(
                level,
                pos,
                CbcMoreShellsProtectionContext.source()
        )) {
            cir.setReturnValue(false);
        }
    }
}
