/*
 * Decides from configuration whether faction features run in a level, using the dimension's
 * resource location string as the key.
 */
package me.lanralio.factionfriction.util;

import me.lanralio.factionfriction.config.FFConfig;

import net.minecraft.world.level.Level;

public class DimensionUtil {
    /**
     * A null level gives false. Only a match on the allow list gives true; a match on the disallow
     * list returns false, as does falling through both lists.
     */
    public static boolean isFactionsEnabled(Level level) {
        if (level == null) {
            return false;
        }

        String dimensionKey = level.dimension().location().toString();

        // Explicit allow overrides.
        for (String allowed : FFConfig.DIMENSION_ALLOW_LIST.get()) {
            if (dimensionKey.equals(allowed)) {
                return true;
            }
        }

        // Explicit disallow.
        for (String disallowed : FFConfig.DIMENSION_DISALLOW_LIST.get()) {
            if (dimensionKey.equals(disallowed)) {
                return false;
            }
        }

        // Default to disabled unless explicitly allowed.
        return false;
    }
}
