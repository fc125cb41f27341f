/*
 * Stops Create's block-entity configuration packets from taking effect when CreateClaimProtection
 * refuses the sending player for this packet.
 */
package me.lanralio.factionfriction.mixin.create;

import me.lanralio.factionfriction.compat.create.CreateClaimProtection;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.simibubi.create.foundation.networking.BlockEntityConfigurationPacket", remap = false)
public class BlockEntityConfigurationPacketMixin {

    @Inject(method = "handle", at = @At("HEAD"), cancellable = true, remap = false)
    private void factionfriction$protectConfiguration(ServerPlayer player, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole handler, so none of the packet's handling runs for a
        // refused player.
        if (!CreateClaimProtection.canConfigureBlock(player, this))
            ci.cancel();
    }
}
