package me.lanralio.factionfriction.mixin.xaero;

import me.lanralio.factionfriction.compat.xaero.FactionFrictionWorldMapHighlighter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xaero.map.highlight.HighlighterRegistry;

/**
 * Registers the claim highlighter with Xaero's World Map as soon as its registry is built, before
 * the world map ends registration.
 */
@Mixin(value = HighlighterRegistry.class, remap = false)
public abstract class WorldMapHighlighterRegistryMixin {

    @Inject(method = "<init>", at = @At("RETURN"))
    private void factionfriction$register(CallbackInfo ci) {
        ((HighlighterRegistry) (Object) this).register(new FactionFrictionWorldMapHighlighter());
    }
}
