/*
 * Brackets the cart assembler's assemble call with begin and end calls to CreateClaimProtection.
 * This assembler is handed over at HEAD, and the span is closed at RETURN.
 */
package me.lanralio.factionfriction.mixin.create;

import me.lanralio.factionfriction.compat.create.CreateClaimProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.simibubi.create.content.contraptions.mounted.CartAssemblerBlockEntity", remap = false)
public class CartAssemblerBlockEntityMixin {

    @Inject(method = "assemble", at = @At("HEAD"), remap = false)
    private void factionfriction$beginAssembly(Level level, BlockPos pos, AbstractMinecart cart, CallbackInfo ci) {
        // The assembler is passed before any of assemble runs.
        CreateClaimProtection.beginAssembly(this);
    }

    @Inject(method = "assemble", at = @At("RETURN"), remap = false)
    private void factionfriction$endAssembly(Level level, BlockPos pos, AbstractMinecart cart, CallbackInfo ci) {
        // RETURN injections fire at every return point of assemble, so early exits also reach
        // endAssembly. endAssembly takes no argument.
        CreateClaimProtection.endAssembly();
    }
}
