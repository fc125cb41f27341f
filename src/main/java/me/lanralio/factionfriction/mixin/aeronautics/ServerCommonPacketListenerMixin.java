/*
 * Filters serverbound custom payload packets as handling starts, dropping any that
 * AeronauticsPayloadProtection.allow rejects for the sending player before the listener processes
 * them.
 */
package me.lanralio.factionfriction.mixin.aeronautics;

import me.lanralio.factionfriction.compat.aeronautics.AeronauticsPayloadProtection;

import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public class ServerCommonPacketListenerMixin {
    @Inject(method = "handleCustomPayload", at = @At("HEAD"), cancellable = true)
    private void factionfriction$protectAeronauticsPayload(ServerboundCustomPayloadPacket packet, CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not statically a
        // ServerGamePacketListenerImpl.
        ServerGamePacketListenerImpl listener = (ServerGamePacketListenerImpl) (Object) this;
        if (!AeronauticsPayloadProtection.allow(listener.player, packet.payload())) {
            ci.cancel();
        }
    }
}
