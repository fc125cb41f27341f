/*
 * Adds quick-claim entries to the Xaero world map's right-click menu. After GuiMap builds its
 * option list, the hook hands that same list and the map's current tile selection to
 * XaeroClaimSelection.addOptions to extend.
 */
package me.lanralio.factionfriction.mixin.xaero;

import java.util.ArrayList;

import me.lanralio.factionfriction.compat.xaero.XaeroClaimSelection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xaero.map.gui.GuiMap;
import xaero.map.gui.MapTileSelection;
import xaero.map.gui.dropdown.rightclick.RightClickOption;

/**
 * Injects quick-claim actions into Xaero's right-click dropdown, based on the current map tile
 * selection.
 */
@Mixin(value = GuiMap.class, remap = false)
public abstract class GuiMapClaimsMixin {

    @Shadow private MapTileSelection mapTileSelection;

    @Inject(method = "getRightClickOptions", at = @At("RETURN"))
    private void factionfriction$options(CallbackInfoReturnable<ArrayList<RightClickOption>> cir) {
        // Casting through Object lets the mixin pass itself as a GuiMap. The returned list is
        // changed in place, not replaced.
        XaeroClaimSelection.addOptions((GuiMap) (Object) this, cir.getReturnValue(), mapTileSelection);
    }
}
