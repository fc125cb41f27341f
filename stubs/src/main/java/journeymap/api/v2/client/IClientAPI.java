// Stand-in for JourneyMap's IClientAPI: shows and removes a plugin's overlays on the map.
package journeymap.api.v2.client;

import journeymap.api.v2.client.display.DisplayType;
import journeymap.api.v2.client.display.Overlay;

public interface IClientAPI {
    void show(Overlay overlay) throws Exception;

    void remove(Overlay overlay);

    void removeAll(String modId, DisplayType type);
}
