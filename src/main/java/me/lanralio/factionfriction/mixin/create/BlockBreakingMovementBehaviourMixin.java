/*
 * Adds claim checks to Create's moving block breakers. canBreak receives no movement context, so
 * the context is stored in a per-thread slot while tickBreaker and visitNewPosition run. canBreak
 * reads it back when it is called inside them. destroyBlock receives the context directly and is
 * cancelled at HEAD when the same check fails, which makes a second check at the moment of
 * breaking.
 */
package me.lanralio.factionfriction.mixin.create;

import com.simibubi.create.content.contraptions.behaviour.MovementContext;

import me.lanralio.factionfriction.compat.create.CreateClaimProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.simibubi.create.content.kinetics.base.BlockBreakingMovementBehaviour", remap = false)
public class BlockBreakingMovementBehaviourMixin {

    /**
     * Holds the MovementContext of the breaker that is ticking or visiting on this thread; outside
     * those calls it is empty and get returns null.
     */
    @Unique
    private static final ThreadLocal<Object> FACTIONFRICTION$CONTEXT = new ThreadLocal<>();

    @Inject(method = "tickBreaker", at = @At("HEAD"), remap = false)
    private void factionfriction$captureContext(MovementContext context, CallbackInfo ci) {
        FACTIONFRICTION$CONTEXT.set(context);
    }

    @Inject(method = "tickBreaker", at = @At("RETURN"), remap = false)
    private void factionfriction$clearContext(MovementContext context, CallbackInfo ci) {
        // RETURN injections run at every return point of tickBreaker, so the slot is cleared on
        // early exits too and a later canBreak never sees a finished tick's context.
        FACTIONFRICTION$CONTEXT.remove();
    }

    @Inject(method = "visitNewPosition", at = @At("HEAD"), remap = false)
    private void factionfriction$captureVisitContext(MovementContext context, BlockPos pos, CallbackInfo ci) {
        // visitNewPosition is bracketed the same way as tickBreaker.
        FACTIONFRICTION$CONTEXT.set(context);
    }

    @Inject(method = "visitNewPosition", at = @At("RETURN"), remap = false)
    private void factionfriction$clearVisitContext(MovementContext context, BlockPos pos, CallbackInfo ci) {
        FACTIONFRICTION$CONTEXT.remove();
    }

    @Inject(method = "destroyBlock", at = @At("HEAD"), cancellable = true, remap = false)
    private void factionfriction$checkFinalTarget(MovementContext context, BlockPos pos, CallbackInfo ci) {
        if (!CreateClaimProtection.canMovingBreakerBreak(context, context.world, pos))
            ci.cancel();
    }

    @Inject(method = "canBreak", at = @At("RETURN"), cancellable = true, remap = false)
    private void factionfriction$protectClaim(Level level, BlockPos pos, BlockState state, CallbackInfoReturnable<Boolean> cir) {
        // The stored context is null when canBreak is called outside the two bracketed methods,
        // and it is passed on as it is. A false from Create skips the claim check.
        if (cir.getReturnValue() && !CreateClaimProtection.canMovingBreakerBreak(FACTIONFRICTION$CONTEXT.get(), level, pos))
            cir.setReturnValue(false);
    }
}
