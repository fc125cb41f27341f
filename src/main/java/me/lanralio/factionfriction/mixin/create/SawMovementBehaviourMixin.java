/*
 * Does for saws on moving contraptions what SawBlockEntityMixin does for placed saws.
 * onBlockBroken is bracketed by a begin call at HEAD and an end call at RETURN, both to
 * CreateClaimProtection.
 */
package me.lanralio.factionfriction.mixin.create;

import com.simibubi.create.content.contraptions.behaviour.MovementContext;

import me.lanralio.factionfriction.compat.create.CreateClaimProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.simibubi.create.content.kinetics.saw.SawMovementBehaviour", remap = false)
public class SawMovementBehaviourMixin {

    @Inject(method = "onBlockBroken", at = @At("HEAD"), remap = false)
    private void factionfriction$beginQueuedBreak(MovementContext context, BlockPos pos, BlockState brokenState, CallbackInfo ci) {
        // Passes the movement context and its world rather than this behaviour object.
        CreateClaimProtection.beginMovingQueuedBreak(context, context.world);
    }

    @Inject(method = "onBlockBroken", at = @At("RETURN"), remap = false)
    private void factionfriction$endQueuedBreak(MovementContext context, BlockPos pos, BlockState brokenState, CallbackInfo ci) {
        // Shares endQueuedBreak with the stationary saw, so both kinds of begin call are closed
        // the same way.
        CreateClaimProtection.endQueuedBreak();
    }
}
