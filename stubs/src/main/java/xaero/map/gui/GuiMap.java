// Stand-in for Xaero's World Map screen: the map processor it shows, the chunk selection, and its right-click menu.
package xaero.map.gui;

import java.util.ArrayList;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import xaero.map.MapProcessor;
import xaero.map.gui.dropdown.rightclick.RightClickOption;

public class GuiMap extends Screen implements IRightClickableElement {
    private final MapProcessor mapProcessor;
    private MapTileSelection mapTileSelection;

    public GuiMap(MapProcessor mapProcessor) {
        super(Component.literal("World Map"));
        this.mapProcessor = mapProcessor;
    }

    public MapProcessor getMapProcessor() {
        return mapProcessor;
    }

    // The player drags from one chunk to another; null clears the selection.
    public void selectTiles(MapTileSelection selection) {
        this.mapTileSelection = selection;
    }

    // The map's own menu has no entries here; other mods add theirs to the returned list.
    @Override
    public ArrayList<RightClickOption> getRightClickOptions() {
        return new ArrayList<>();
    }
}
