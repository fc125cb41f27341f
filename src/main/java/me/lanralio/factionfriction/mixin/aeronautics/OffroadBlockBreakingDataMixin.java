/*
 * Halts multi-block breaking progress whenever CreateClaimProtection.canOffroadBreak refuses the
 * break, by ending the targeted tick early with a STOP result.
 */
package me.lanralio.factionfriction.mixin.aeronautics;

import me.lanralio.factionfriction.compat.create.CreateClaimProtection;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "dev.ryanhcode.offroad.handlers.server.MultiMiningServerManager$BlockBreakingData", remap = false)
public class OffroadBlockBreakingDataMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true, remap = false)
    private void factionfriction$protectClaim(Level level, CallbackInfoReturnable<Object> cir) {
        // Allowed breaks fall through to the original tick unchanged.
        if (CreateClaimProtection.canOffroadBreak(this, level)) {
            return;
        }

        try {
            // The result enum is looked up by name at runtime because its type is known here only
            // as a string. If the class, the STOP constant or the enum cast fails, the tick is
            // still cancelled, just without a set return value.
            Class<?> resultClass = Class.forName("dev.ryanhcode.offroad.handlers.MultiminingDataTickResult");
            Object stop = Enum.valueOf(resultClass.asSubclass(Enum.class), "STOP");
            cir.setReturnValue(stop);
        } catch (ClassNotFoundException | RuntimeException exception) {
            cir.cancel();
        }
    }
}
