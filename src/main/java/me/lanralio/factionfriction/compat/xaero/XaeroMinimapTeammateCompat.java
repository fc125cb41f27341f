/*
 * Hooks faction teammates held in ClientTeammateData into the Xaero minimap's player tracking, so
 * they are shown like tracked players. tick is meant to be called repeatedly: it waits until the
 * minimap and its tracker exist, registers once, then returns early on every later call because of
 * the static flag. The reader translates each teammate record's id, coordinates and dimension name
 * into what the minimap asks for.
 */
package me.lanralio.factionfriction.compat.xaero;

import java.util.Collections;
import java.util.Iterator;
import java.util.UUID;

import me.lanralio.factionfriction.config.FFConfig;
import me.lanralio.factionfriction.data.ClientTeammateData;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import xaero.common.HudMod;
import xaero.hud.minimap.player.tracker.system.IRenderedPlayerTracker;
import xaero.hud.minimap.player.tracker.system.ITrackedPlayerReader;

public final class XaeroMinimapTeammateCompat {
    private static boolean registered;

    private XaeroMinimapTeammateCompat() {}

    public static void tick() {
        // Either the mod instance or its tracker may still be null. Returning without setting the
        // flag lets a later tick try again.
        if (registered || HudMod.INSTANCE == null) return;

        if (HudMod.INSTANCE.getPlayerTracker() != null) {
            HudMod.INSTANCE.getPlayerTracker().register("factionfriction", new Tracker());
            registered = true;
        }
    }

    private static final class Tracker implements IRenderedPlayerTracker<ClientTeammateData.Teammate> {
        private final Reader reader = new Reader();

        public ITrackedPlayerReader<ClientTeammateData.Teammate> getReader() {
            return reader;
        }

        public Iterator<ClientTeammateData.Teammate> getTrackedPlayerIterator() {
            // The option is read on every query, so toggling it takes effect without
            // re-registering the tracker.
            return FFConfig.SHOW_TEAMMATES_ON_MAPS.get() ? ClientTeammateData.getAll().iterator() : Collections.emptyIterator();
        }
    }

    private static final class Reader implements ITrackedPlayerReader<ClientTeammateData.Teammate> {
        @Override
        public UUID getId(ClientTeammateData.Teammate player) {
            return player.id();
        }

        @Override
        public double getX(ClientTeammateData.Teammate player) {
            return player.x();
        }

        @Override
        public double getY(ClientTeammateData.Teammate player) {
            return player.y();
        }

        @Override
        public double getZ(ClientTeammateData.Teammate player) {
            return player.z();
        }

        @Override
        public ResourceKey<Level> getDimension(ClientTeammateData.Teammate player) {
            // The stored dimension name is parsed back into a key; for example
            // "minecraft:the_nether" yields the nether's key. ResourceLocation.parse throws on a
            // malformed name.
            return ResourceKey.create(
                    Registries.DIMENSION,
                    ResourceLocation.parse(player.dimension())
            );
        }
    }
}
