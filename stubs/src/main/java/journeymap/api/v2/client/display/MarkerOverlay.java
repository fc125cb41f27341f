// Stand-in for JourneyMap's MarkerOverlay: an icon drawn at a block position.
package journeymap.api.v2.client.display;

import journeymap.api.v2.client.model.MapImage;

import net.minecraft.core.BlockPos;

public class MarkerOverlay extends Overlay {
    private final BlockPos point;

    public MarkerOverlay(String modId, BlockPos point, MapImage icon) {
        // Unlike JourneyMap, the icon is dropped.
        super(modId, null);
        this.point = point;
    }

    @Override
    public DisplayType getDisplayType() {
        return DisplayType.Marker;
    }

    public BlockPos getPoint() {
        return point;
    }
}
