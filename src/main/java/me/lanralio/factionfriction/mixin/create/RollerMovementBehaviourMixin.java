/*
 * Guards Create's roller on a moving contraption. Before the roller destroys a block, the
 * moving-breaker claim check runs with the roller's context and world, and a refusal cancels the
 * destroy.
 */
package me.lanralio.factionfriction.mixin.create;

import com.simibubi.create.content.contraptions.behaviour.MovementContext;

import me.lanralio.factionfriction.compat.create.CreateClaimProtection;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.simibubi.create.content.contraptions.actors.roller.RollerMovementBehaviour", remap = false)
public class RollerMovementBehaviourMixin {

    @Inject(method = "destroyBlock", at = @At("HEAD"), cancellable = true, remap = false)
    private void factionfriction$protectClaim(MovementContext context, BlockPos pos, CallbackInfo ci) {
        // Uses the same check as the destroyBlock guard in BlockBreakingMovementBehaviourMixin, so
        // rollers and the other moving breakers follow one rule.
        if (!CreateClaimProtection.canMovingBreakerBreak(context, context.world, pos))
            ci.cancel();
    }
}
