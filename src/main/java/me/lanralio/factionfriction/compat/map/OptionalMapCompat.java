/*
 * Passes a tick to each map integration whose mod is loaded, calling that integration's static
 * tick by reflection so this class never links against classes from absent mods. Each resolved
 * Method is cached in its field once lookup succeeds.
 */
package me.lanralio.factionfriction.compat.map;

import java.lang.reflect.Method;

import net.neoforged.fml.ModList;

public final class OptionalMapCompat {
    private static Method minimapTick;
    private static Method worldMapTick;
    private static Method journeyMapTick;

    private OptionalMapCompat() {
    }

    public static void tick() {
        if (ModList.get().isLoaded("xaerominimap")) {
            minimapTick = invoke(minimapTick, "me.lanralio.factionfriction.compat.xaero.XaeroMinimapTeammateCompat");
        }
        if (ModList.get().isLoaded("xaeroworldmap")) {
            worldMapTick = invoke(worldMapTick, "me.lanralio.factionfriction.compat.xaero.XaeroWorldMapTeammateCompat");
        }
        if (ModList.get().isLoaded("journeymap")) {
            journeyMapTick = invoke(journeyMapTick, "me.lanralio.factionfriction.compat.journeymap.FactionFrictionJourneyMapPlugin");
        }
    }

    /**
     * Looks up tick only while the cached method is null and returns the method for the caller to
     * store. When the class or method can't be found, null comes back and the lookup is tried
     * again next tick; when tick itself throws, the error is swallowed but the method stays
     * cached.
     */
    private static Method invoke(Method method, String className) {
        try {
            if (method == null) {
                method = Class.forName(className).getMethod("tick");
            }
            method.invoke(null);
            return method;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return method;
        }
    }
}
