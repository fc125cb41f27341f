/*
 * Removes claim-protected positions from the custom explosion's block lists at two points. At the
 * start of finalizeExplosion, the explosion's to-blow list is pruned in place. At the start of
 * processBlockList, the collection argument is swapped for a filtered copy. Both checks use the
 * explosion's own level through the shadowed field. Only the first check can name a source entity.
 */
package me.lanralio.factionfriction.mixin.superbwarfare;

import java.util.ArrayList;
import java.util.Collection;

import me.lanralio.factionfriction.event.protection.SelfManagedExplosionProtectionHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.atsuishio.superbwarfare.tools.CustomExplosion", remap = false)
public class CustomExplosionMixin {

    /**
     * Shadowed so that both handlers check positions in the level this explosion belongs to.
     */
    @Shadow
    @Final
    private Level level;

    @Inject(
            method = "finalizeExplosion",
            at = @At("HEAD"),
            remap = false,
            require = 1
    )
    private void factionfriction$filterClaimedBlocks(
            boolean spawnParticles,
            CallbackInfo ci
    ) {
        // The cast assumes the target extends Explosion, which exposes getToBlow and the direct
        // source entity.
        Explosion explosion = (Explosion) (Object) this;

        // Running at HEAD, removeIf edits the list in place, so protected positions are gone
        // before finalizeExplosion reads it. An empty list stays empty.
        explosion.getToBlow().removeIf(pos ->
                !SelfManagedExplosionProtectionHandler.canDestroyClaimedBlock(
                        level,
                        pos,
                        explosion.getDirectSourceEntity()
                )
        );
    }

    @ModifyVariable(
            method = "processBlockList",
            at = @At("HEAD"),
            argsOnly = true,
            remap = false,
            require = 1
    )
    private Collection<? extends BlockPos> factionfriction$filterProcessedBlocks(
            Collection<? extends BlockPos> blocks
    ) {
        // Copying into a new ArrayList gives a list that supports removeIf, whatever collection
        // type the caller passed, and leaves the caller's collection unchanged.
        ArrayList<BlockPos> filtered = new ArrayList<>(blocks);

        // The parameter carries no source entity, so null is passed.
        filtered.removeIf(pos ->
                !SelfManagedExplosionProtectionHandler.canDestroyClaimedBlock(
                        level,
                        pos,
                        null
                )
        );

        // The returned copy replaces the method argument, so processBlockList only sees permitted
        // positions.
        return filtered;
    }
}
