// Stand-in for JourneyMap's loading of client plugins, and the client API it hands them, which records what is on the map.
package journeymap.api.v2.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import journeymap.api.v2.client.display.DisplayType;
import journeymap.api.v2.client.display.Overlay;
import journeymap.api.v2.common.JourneyMapPlugin;

public final class JourneyMapHost implements IClientAPI {
    private final List<Overlay> displayed = new ArrayList<>();

    // Loads every given class that is a @JourneyMapPlugin client plugin: constructs it and initializes it with one shared API.
    public static JourneyMapHost load(Class<?>... candidates) throws ReflectiveOperationException {
        JourneyMapHost api = new JourneyMapHost();
        for (Class<?> type : candidates) {
            if (type.isAnnotationPresent(JourneyMapPlugin.class) && IClientPlugin.class.isAssignableFrom(type)) {
                IClientPlugin plugin = (IClientPlugin) type.getDeclaredConstructor().newInstance();
                plugin.initialize(api);
            }
        }
        return api;
    }

    // Showing an overlay that is already shown keeps one copy of it.
    @Override
    public void show(Overlay overlay) {
        if (!displayed.contains(overlay)) displayed.add(overlay);
    }

    @Override
    public void remove(Overlay overlay) {
        displayed.remove(overlay);
    }

    @Override
    public void removeAll(String modId, DisplayType type) {
        displayed.removeIf(overlay -> overlay.getModId().equals(modId) && overlay.getDisplayType() == type);
    }

    public List<Overlay> getDisplayed() {
        return Collections.unmodifiableList(displayed);
    }
}
