package me.lanralio.factionfriction.mixin.client;

import me.lanralio.factionfriction.client.ClientAttackGlowData;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// ── Attack Glow: client-side ally-only filter ────────────────────────────────
// Injects at the RETURN of Minecraft.shouldEntityAppearGlowing() and cancels
// the glow for any player entity that is an attack-glow target but not an ally.
@Mixin(Minecraft.class)
public class MinecraftGlowMixin {

    @Inject(
        method = "shouldEntityAppearGlowing",
        at = @At("RETURN"),
        cancellable = true
    )
    private void factionfriction$restrictGlowToAllies(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // Short-circuit: if normal logic already said false, nothing to do.
        if (!cir.getReturnValue()) return;

        // Only players are filtered; every other glowing entity keeps whatever the normal check
        // returned.
        if (entity instanceof Player player) {
            java.util.UUID uuid = player.getUUID();
            // A tracked player who is not an ally loses the glow, so the attack glow shows only
            // allies. Untracked players glow as vanilla decides.
            if (ClientAttackGlowData.isTracked(uuid) && !ClientAttackGlowData.isAlly(uuid)) {
                cir.setReturnValue(false);
            }
        }
    }
}
