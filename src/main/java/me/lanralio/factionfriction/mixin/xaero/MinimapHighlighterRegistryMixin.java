package me.lanralio.factionfriction.mixin.xaero;

import me.lanralio.factionfriction.compat.xaero.FactionFrictionMinimapHighlighter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xaero.common.minimap.highlight.HighlighterRegistry;

/**
 * Registers the claim highlighter with Xaero's Minimap as soon as its registry is built, before the
 * minimap ends registration.
 */
@Mixin(value = HighlighterRegistry.class, remap = false)
public abstract class MinimapHighlighterRegistryMixin {

    @Inject(method = "<init>", at = @At("RETURN"))
    private void factionfriction$register(CallbackInfo ci) {
        ((HighlighterRegistry) (Object) this).register(new FactionFrictionMinimapHighlighter());
    }
}
