/*
 * Mirrors faction chunk claims onto BlueMap as a marker set per map. Every 100 server ticks a
 * fingerprint of the relevant config and all claims is compared with the one from the last
 * successful refresh, and markers are rebuilt only when it differs. `requestRefresh` clears the
 * stored fingerprint to force a rebuild and is also hooked to BlueMap's enable callback. `refresh`
 * reaches BlueMap purely through reflection and hands each map of each level to `updateMap`, which
 * replaces or removes the set stored under `MARKER_SET_ID`.
 */
package me.lanralio.factionfriction.compat.bluemap;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import me.lanralio.factionfriction.config.FFConfig;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.util.DimensionUtil;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

@EventBusSubscriber(modid = "factionfriction")
public final class BlueMapClaimSync {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String MARKER_SET_ID = "factionfriction_claims";

    private static int ticks;
    private static long lastFingerprint = Long.MIN_VALUE;
    /**
     * Set once the BlueMap API class is missing; after that `refresh` returns immediately for the
     * rest of the run.
     */
    private static boolean unavailable;
    /**
     * Only the first reflective failure is logged; later failures stay silent but are still
     * retried whenever the fingerprint differs.
     */
    private static boolean errorReported;
    private static boolean listenerRegistered;

    private BlueMapClaimSync() {
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        ticks++;
        // 100 ticks is five seconds at the normal 20 ticks per second, which bounds how often the
        // claim state is hashed.
        if (ticks < 100) {
            return;
        }
        ticks = 0;

        MinecraftServer server = event.getServer();
        long fingerprint = fingerprint(server);
        if (fingerprint == lastFingerprint) {
            return;
        }
        // The fingerprint is stored only after a successful refresh, so a failed or premature
        // attempt is retried on the next 100-tick check.
        if (refresh(server)) {
            lastFingerprint = fingerprint;
        }
    }

    public static void requestRefresh() {
        // Resetting to the sentinel makes the next 100-tick check see a changed fingerprint and
        // rebuild.
        lastFingerprint = Long.MIN_VALUE;
    }

    // Cheap hash over the config and claim state, used to skip redundant marker rebuilds.
    private static long fingerprint(MinecraftServer server) {
        long hash = FFConfig.SHOW_CLAIMS_ON_BLUEMAP.get() ? 1 : 0;
        hash = hash * 31 + FFConfig.BLUEMAP_CLAIM_FILL_OPACITY_PERCENT.get();
        hash = hash * 31 + FFConfig.BLUEMAP_CLAIM_BORDER_OPACITY_PERCENT.get();
        hash = hash * 31 + FFConfig.DIMENSION_ALLOW_LIST.get().hashCode();
        hash = hash * 31 + FFConfig.DIMENSION_DISALLOW_LIST.get().hashCode();

        FactionManager manager = FactionManager.get(server);
        for (Faction faction : manager.getFactions().values()) {
            // Per-faction terms are added rather than chained, so the result does not depend on
            // the iteration order of the faction map. Each chunk term is multiplied by the owner's
            // id hash, so moving a chunk between factions changes the total.
            hash += faction.getId().hashCode() * 31L;
            hash += faction.getName().hashCode() * 37L;
            hash += faction.getSlug().hashCode() * 41L;
            hash += faction.getColor() * 43L;
            for (Long chunk : faction.getClaimedChunks()) {
                hash += Long.hashCode(chunk) * 47L * faction.getId().hashCode();
            }
        }
        return hash;
    }

    // BlueMap is accessed reflectively so it stays an optional dependency.
    private static boolean refresh(MinecraftServer server) {
        if (unavailable) {
            return false;
        }
        try {
            Class<?> apiClass = Class.forName("de.bluecolored.bluemap.api.BlueMapAPI");
            // The enable callback is registered once, and every time BlueMap enables afterwards it
            // forces a rebuild.
            if (!listenerRegistered) {
                Consumer<Object> callback = ignored -> requestRefresh();
                apiClass.getMethod("onEnable", Consumer.class).invoke(null, callback);
                listenerRegistered = true;
            }

            Optional<?> apiOptional = (Optional<?>) apiClass.getMethod("getInstance").invoke(null);
            // An empty instance means BlueMap is not enabled yet; returning false leaves the
            // fingerprint unstored so the next check tries again.
            if (apiOptional.isEmpty()) {
                return false;
            }
            Object api = apiOptional.get();
            Method getWorld = apiClass.getMethod("getWorld", Object.class);
            Class<?> worldClass = Class.forName("de.bluecolored.bluemap.api.BlueMapWorld");
            Method getMaps = worldClass.getMethod("getMaps");

            for (ServerLevel level : server.getAllLevels()) {
                Optional<?> worldOptional = (Optional<?>) getWorld.invoke(api, level);
                if (worldOptional.isEmpty()) {
                    continue;
                }
                Object world = worldOptional.get();
                Collection<?> maps = (Collection<?>) getMaps.invoke(world);
                for (Object map : maps) {
                    // A level with factions disabled still visits its maps, so `updateMap` can
                    // remove any set left from earlier.
                    updateMap(map, server, DimensionUtil.isFactionsEnabled(level));
                }
            }
            return true;
        } catch (ClassNotFoundException classNotFound) {
            unavailable = true;
            return false;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            if (!errorReported) {
                errorReported = true;
                LOGGER.error("FactionFriction could not update BlueMap claim markers", exception);
            }
            return false;
        }
    }

    private static void updateMap(Object map, MinecraftServer server, boolean factionsEnabled) throws ReflectiveOperationException {
        Class<?> mapClass = Class.forName("de.bluecolored.bluemap.api.BlueMapMap");
        Map<Object, Object> markerSets = castMap(mapClass.getMethod("getMarkerSets").invoke(map));

        // Removing the set hides all claims on this map when the dimension has factions off or
        // BlueMap display is disabled.
        if (!factionsEnabled || !FFConfig.SHOW_CLAIMS_ON_BLUEMAP.get()) {
            markerSets.remove(MARKER_SET_ID);
            return;
        }

        Class<?> markerSetClass = Class.forName("de.bluecolored.bluemap.api.markers.MarkerSet");
        // A fresh set is built on every call and replaces the old one, so markers for chunks no
        // longer claimed disappear.
        Object markerSet = markerSetClass.getConstructor(String.class).newInstance("Faction Claims");
        Map<Object, Object> markers = castMap(markerSetClass.getMethod("getMarkers").invoke(markerSet));

        Class<?> shapeClass = Class.forName("de.bluecolored.bluemap.api.math.Shape");
        Method createRect = shapeClass.getMethod("createRect", double.class, double.class, double.class, double.class);
        Class<?> colorClass = Class.forName("de.bluecolored.bluemap.api.math.Color");
        Constructor<?> colorConstructor = colorClass.getConstructor(int.class, int.class, int.class, float.class);
        Class<?> shapeMarkerClass = Class.forName("de.bluecolored.bluemap.api.markers.ShapeMarker");
        Constructor<?> markerConstructor = shapeMarkerClass.getConstructor(String.class, shapeClass, float.class);
        Method setLineColor = shapeMarkerClass.getMethod("setLineColor", colorClass);
        Method setFillColor = shapeMarkerClass.getMethod("setFillColor", colorClass);
        Method setDepthTestEnabled = shapeMarkerClass.getMethod("setDepthTestEnabled", boolean.class);
        Method setDetail = shapeMarkerClass.getMethod("setDetail", String.class);

        // Config percentages become alpha values, e.g. 40 gives 0.4.
        float fill = FFConfig.BLUEMAP_CLAIM_FILL_OPACITY_PERCENT.get() / 100.0f;
        float border = FFConfig.BLUEMAP_CLAIM_BORDER_OPACITY_PERCENT.get() / 100.0f;

        FactionManager manager = FactionManager.get(server);
        for (Faction faction : manager.getFactions().values()) {
            int rgb = faction.getColor();
            // The colour is read as 0xRRGGBB; for example 0x3366CC gives red 51, green 102 and
            // blue 204.
            int red = (rgb >> 16) & 255;
            int green = (rgb >> 8) & 255;
            int blue = rgb & 255;
            Object lineColor = colorConstructor.newInstance(red, green, blue, border);
            Object fillColor = colorConstructor.newInstance(red, green, blue, fill);

            for (Long packedChunk : faction.getClaimedChunks()) {
                ChunkPos chunk = new ChunkPos(packedChunk);
                double minX = chunk.getMinBlockX();
                double minZ = chunk.getMinBlockZ();
                // Each marker covers exactly one chunk; chunk x = -2 has minX -32, so the
                // rectangle spans -32 to -16.
                Object shape = createRect.invoke(null, minX, minZ, minX + 16.0, minZ + 16.0);
                String label = faction.getName() + " [" + faction.getSlug() + "]";
                // Every marker is created with the same shape height, 64.
                Object marker = markerConstructor.newInstance(label, shape, 64.0f);
                setLineColor.invoke(marker, lineColor);
                setFillColor.invoke(marker, fillColor);
                setDepthTestEnabled.invoke(marker, false);
                // The label is HTML-escaped because the faction name is user text; the chunk
                // coordinates are plain ints and need no escaping.
                setDetail.invoke(marker, escapeHtml(label) + "<br>Chunk " + chunk.x + ", " + chunk.z);
                // The key joins faction id and chunk coordinates, so each claimed chunk gets its
                // own entry in the set.
                markers.put(faction.getId() + "_" + chunk.x + "_" + chunk.z, marker);
            }
        }

        markerSets.put(MARKER_SET_ID, markerSet);
    }

    /**
     * Replaces the five HTML-special characters with entities, e.g. "A&B" becomes "A&amp;B"; all
     * other characters are copied unchanged.
     */
    private static String escapeHtml(String text) {
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&' -> builder.append("&amp;");
                case '<' -> builder.append("&lt;");
                case '>' -> builder.append("&gt;");
                case '"' -> builder.append("&quot;");
                case '\'' -> builder.append("&#39;");
                default -> builder.append(c);
            }
        }
        return builder.toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, Object> castMap(Object value) {
        return (Map<Object, Object>) value;
    }
}
