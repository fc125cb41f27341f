package me.lanralio.factionfriction.mixin.switchy;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hook into Switchy's profile identity lifecycle ({@code SwitchyPlayerData}): rename, delete and
 * switch are forwarded to {@link SwitchyIdentity}.
 *
 * <p>{@code @Pseudo} + {@code remap = false} make this a soft target for an optional mod.</p>
 */
@Pseudo
@Mixin(targets = "dev.sisby.switchy.data.SwitchyPlayerData", remap = false)
public abstract class SwitchyPlayerDataMixin {

    /**
     * Runs only once renameProfile has returned normally, so SwitchyIdentity sees the rename after
     * Switchy has applied it; an exception inside renameProfile skips this hook.
     */
    @Inject(method = "renameProfile", at = @At("RETURN"), remap = false)
    private void factionfriction$rename(String oldName, String newName, CallbackInfo ci) {
        SwitchyIdentity.renamed(this, oldName, newName);
    }

    @Inject(method = "deleteProfile", at = @At("RETURN"), remap = false)
    private void factionfriction$delete(String profile, CallbackInfoReturnable<Object> cir) {
        // A null return from deleteProfile is treated as no profile deleted, so SwitchyIdentity is
        // told only about deletions that produced a result.
        if (cir.getReturnValue() != null) SwitchyIdentity.deleted(this, profile);
    }

    @Inject(method = "switchProfile", at = @At("RETURN"), remap = false)
    private void factionfriction$switch(@Coerce Object profile, ServerPlayer player, Component greeting, CallbackInfo ci) {
        SwitchyIdentity.refresh(player);
    }
}
