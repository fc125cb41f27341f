/*
 * Marks the span of a stationary saw's onBlockBroken for CreateClaimProtection. The saw is handed
 * over at HEAD, and the span is closed at RETURN.
 */
package me.lanralio.factionfriction.mixin.create;

import me.lanralio.factionfriction.compat.create.CreateClaimProtection;

import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.simibubi.create.content.kinetics.saw.SawBlockEntity", remap = false)
public class SawBlockEntityMixin {

    @Inject(method = "onBlockBroken", at = @At("HEAD"), remap = false)
    private void factionfriction$beginQueuedBreak(BlockState stateToBreak, CallbackInfo ci) {
        // Passes the saw block entity itself, unlike the moving saw, which passes a movement
        // context and world.
        CreateClaimProtection.beginStationaryQueuedBreak(this);
    }

    @Inject(method = "onBlockBroken", at = @At("RETURN"), remap = false)
    private void factionfriction$endQueuedBreak(BlockState stateToBreak, CallbackInfo ci) {
        // RETURN fires at every return point of onBlockBroken, so each begin call here is paired
        // with an end call.
        CreateClaimProtection.endQueuedBreak();
    }
}
