/*
 * Client-side store of faction claims per dimension, keyed by packed chunk coordinates. The map
 * highlighters and the selection menu read it. Each full replacement or clear bumps a version
 * counter and asks the loaded Xaero map and minimap to redraw.
 */
package me.lanralio.factionfriction.compat.xaero;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.fml.ModList;

public class ClientGlobalClaimData {

    public static final class ClaimInfo {
        public final String factionName;
        public final int color;

        public ClaimInfo(String factionName, int color) {
            this.factionName = factionName;
            this.color = color;
        }
    }

    
    /**
     * The outer map is concurrent. Each inner map is a private copy made in replaceDimension and
     * is never changed afterwards.
     */
    private static final Map<String, Map<Long, ClaimInfo>> CLAIMS_BY_DIMENSION = new ConcurrentHashMap<>();
    private static volatile int dataVersion = 0;

    private ClientGlobalClaimData() {}

    public static long packChunk(int chunkX, int chunkZ) {
        // The X coordinate goes in the high 32 bits and Z in the low 32 bits. Z is masked so that
        // a negative value does not sign-extend over X. Example: (1, -1) packs to
        // 0x00000001FFFFFFFF.
        return ((long) chunkX << 32) | (chunkZ & 0xffffffffL);
    }

    public static void replaceDimension(String dimensionKey, Map<Long, ClaimInfo> claims) {
        CLAIMS_BY_DIMENSION.put(dimensionKey, new HashMap<>(claims));
        // The world map highlighter hashes this version into its region hashes, so each change
        // here alters those hashes.
        dataVersion++;
        forceMapRefreshesIfLoaded();
    }

    
    /**
     * Each refresh is attempted only when the matching mod is loaded. Any Throwable is swallowed,
     * so a failed redraw never stops the data update itself.
     */
    private static void forceMapRefreshesIfLoaded() {
        if (ModList.get().isLoaded("xaeroworldmap")) {
            try { XaeroMapRefreshHelper.forceRefreshVisibleRegions(); } catch (Throwable ignored) {}
        }
        if (ModList.get().isLoaded("xaerominimap")) {
            try { XaeroMinimapRefreshHelper.forceRefresh(); } catch (Throwable ignored) {}
        }
    }

    public static void clearAll() {
        CLAIMS_BY_DIMENSION.clear();
        dataVersion++;
        forceMapRefreshesIfLoaded();
    }

    public static ClaimInfo get(String dimensionKey, int chunkX, int chunkZ) {
        Map<Long, ClaimInfo> dimMap = CLAIMS_BY_DIMENSION.get(dimensionKey);
        if (dimMap == null) return null;
        return dimMap.get(packChunk(chunkX, chunkZ));
    }

    public static boolean dimensionHasClaims(String dimensionKey) {
        Map<Long, ClaimInfo> dimMap = CLAIMS_BY_DIMENSION.get(dimensionKey);
        return dimMap != null && !dimMap.isEmpty();
    }

    public static int getDataVersion() {
        return dataVersion;
    }

    /**
     * This is a read-only live view, not a snapshot, so it reflects later replacements.
     */
    public static Map<String, Map<Long, ClaimInfo>> getAllUnmodifiable() {
        return Collections.unmodifiableMap(CLAIMS_BY_DIMENSION);
    }
}
