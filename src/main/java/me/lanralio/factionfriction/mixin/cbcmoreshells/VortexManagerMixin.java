/*
 * Records which shell started each tornado vortex, so later vortex updates and finales can run
 * under that shell's protection context. When start returns, the newest entry of the shadowed
 * activeVortexes list is linked to the shell in the current CbcMoreShellsProtectionContext.
 * VortexMixin reads that link back through sourceFor.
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
 * Links each newly started tornado vortex to the shell currently in the protection context.
 */
@Mixin(targets = "com.example.cbcenhancedshells.VortexTornadoManager", remap = false)
public class VortexManagerMixin {

    @Shadow
    @Final
    private List<Object> activeVortexes;

    @Inject(method = "start", at = @At("RETURN"), remap = false)
    private void factionfriction$rememberSource(ServerLevel level,
                                                double x,
                                                double y,
                                                double z,
                                                int tier,
                                                CallbackInfo ci) {
        Entity source = CbcMoreShellsProtectionContext.source();
        // No shell in context means nothing to link; the empty check guards against index -1.
        if (source == null || activeVortexes.isEmpty()) {
            return;
        }

        // The last entry stands for the vortex just started; for example, four vortexes give index
        // 3.
        CbcMoreShellsProtectionContext.associate(activeVortexes.get(activeVortexes.size() - 1), source);
    }
}
