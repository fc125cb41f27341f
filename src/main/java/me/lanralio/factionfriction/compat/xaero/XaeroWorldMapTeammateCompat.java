/*
 * Registers, at most once, a tracker with the Xaero world map so that faction teammates from
 * ClientTeammateData appear on it. tick can be polled freely: it waits for the world map's tracker
 * manager to exist, registers, then returns early through the static flag. Each time the map asks,
 * the tracker supplies teammates only while the display option is on, and the reader maps each
 * record's id, position and dimension name.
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

import xaero.map.WorldMap;
import xaero.map.radar.tracker.system.IPlayerTrackerSystem;
import xaero.map.radar.tracker.system.ITrackedPlayerReader;

public final class XaeroWorldMapTeammateCompat {
    private static boolean registered;

    private XaeroWorldMapTeammateCompat() {}

    public static void tick() {
        // The manager is a static field that stays null until the world map sets it up. Leaving
        // the flag false until then makes later ticks retry.
        if (registered || WorldMap.playerTrackerSystemManager == null) return;

        WorldMap.playerTrackerSystemManager.register("factionfriction", new Tracker());
        registered = true;
    }

    private static final class Tracker implements IPlayerTrackerSystem<ClientTeammateData.Teammate> {
        private final Reader reader = new Reader();

        public ITrackedPlayerReader<ClientTeammateData.Teammate> getReader() {
            return reader;
        }

        public Iterator<ClientTeammateData.Teammate> getTrackedPlayerIterator() {
            // Reading the option per call lets it be switched on or off while the tracker stays
            // registered.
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
            // Turns a name such as "minecraft:overworld" into a dimension key; parse throws if the
            // name is malformed.
            return ResourceKey.create(
                    Registries.DIMENSION,
                    ResourceLocation.parse(player.dimension())
            );
        }
    }
}
