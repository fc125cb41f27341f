/*
 * Records which shell started each gravitational well, so later well updates can run under that
 * shell's protection context. After start returns, the newest entry of the shadowed activeWells
 * list is linked to the shell in the current CbcMoreShellsProtectionContext.
 * GravitationalWellMixin reads this link back through sourceFor.
 */
package me.lanralio.factionfriction.mixin.cbcmoreshells;

import java.util.List;

import me.lanralio.factionfriction.compat.cbcmoreshells.CbcMoreShellsProtectionContext;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Links each newly started gravitational well to the shell currently in the protection context.
 */
@Mixin(targets = "com.example.cbcenhancedshells.GravitationalWellManager", remap = false)
public class GravitationalWellManagerMixin {

    @Shadow
    @Final
    private List<Object> activeWells;

    @Inject(method = "start", at = @At("RETURN"), remap = false)
    private void factionfriction$rememberSource(ServerLevel level,
                                                double x,
                                                double y,
                                                double z,
                                                int tier,
                                                CallbackInfo ci) {
        Entity source = CbcMoreShellsProtectionContext.source();
        // Without an active shell there is nothing to link, and the empty check keeps get from
        // using index -1.
        if (source == null || activeWells.isEmpty()) {
            return;
        }

        // The last entry is taken as the well just started; for example, a list of size 3 gives
        // index 2.
        CbcMoreShellsProtectionContext.associate(activeWells.get(activeWells.size() - 1), source);
    }
}
