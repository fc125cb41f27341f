/*
 * Wraps each block-break callback that Create's break queue builds, so every queued position is
 * first checked against claim protection. A position that fails the check is skipped. Positions
 * that pass go to Create's own callback unchanged.
 */
package me.lanralio.factionfriction.mixin.create;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import me.lanralio.factionfriction.compat.create.CreateClaimProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.simibubi.create.foundation.utility.AbstractBlockBreakQueue", remap = false)
public class AbstractBlockBreakQueueMixin {

    /**
     * cancellable = true is what allows setReturnValue on the result.
     */
    @Inject(method = "makeCallbackFor", at = @At("RETURN"), cancellable = true, remap = false)
    private void factionfriction$guardQueuedBreaks(Level level, float effectChance, ItemStack tool, Player player, BiConsumer<BlockPos, ItemStack> drop, CallbackInfoReturnable<Consumer<BlockPos>> cir) {
        Consumer<BlockPos> original = cir.getReturnValue();
        // The wrapper captures the original callback and calls it only when canQueuedBreakerBreak
        // allows that position.
        cir.setReturnValue(pos -> {
            if (CreateClaimProtection.canQueuedBreakerBreak(level, pos))
                original.accept(pos);
        });
    }
}
