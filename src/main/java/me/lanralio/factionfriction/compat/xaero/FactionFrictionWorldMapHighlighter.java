/*
 * World map chunk highlighter with the same claim lookup, config gating and fill and border
 * coloring as the minimap version. It also ties region hashes to the claim data version and
 * supplies a subtle faction-name tooltip. A minimap tooltip converts block coordinates to chunk
 * coordinates first.
 */
package me.lanralio.factionfriction.compat.xaero;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import me.lanralio.factionfriction.config.FFConfig;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import xaero.map.highlight.ChunkHighlighter;

public class FactionFrictionWorldMapHighlighter extends ChunkHighlighter {

    public FactionFrictionWorldMapHighlighter() {
        super(true); 
    }

    private ClientGlobalClaimData.ClaimInfo getClaim(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        return ClientGlobalClaimData.get(dimension.location().toString(), chunkX, chunkZ);
    }

    @Override
    public boolean regionHasHighlights(ResourceKey<Level> dimension, int regionX, int regionZ) {
        // Reports highlights for every region of a dimension that has any claim at all. Per-chunk
        // filtering happens in chunkIsHighlit.
        if (!FFConfig.SHOW_CLAIMS_ON_XAERO_MAP.get()) return false;
        return ClientGlobalClaimData.dimensionHasClaims(dimension.location().toString());
    }

    @Override
    public boolean chunkIsHighlit(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        if (!FFConfig.SHOW_CLAIMS_ON_XAERO_MAP.get()) return false;
        return getClaim(dimension, chunkX, chunkZ) != null;
    }

    @Nullable
    @Override
    protected int[] getColors(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        if (!FFConfig.SHOW_CLAIMS_ON_XAERO_MAP.get()) return null;
        ClientGlobalClaimData.ClaimInfo claim = getClaim(dimension, chunkX, chunkZ);
        if (claim == null) return null;

        // Neighbour order is top (Z minus one), right, bottom, left, matching resultStore indices
        // 1 to 4 below.
        ClientGlobalClaimData.ClaimInfo top = getClaim(dimension, chunkX, chunkZ - 1);
        ClientGlobalClaimData.ClaimInfo right = getClaim(dimension, chunkX + 1, chunkZ);
        ClientGlobalClaimData.ClaimInfo bottom = getClaim(dimension, chunkX, chunkZ + 1);
        ClientGlobalClaimData.ClaimInfo left = getClaim(dimension, chunkX - 1, chunkZ);

        int fillColor = XaeroColorUtil.toXaeroColor(claim.color, FFConfig.XAERO_CLAIM_FILL_OPACITY_PERCENT.get());
        int borderColor = XaeroColorUtil.toXaeroColor(claim.color, FFConfig.XAERO_CLAIM_BORDER_OPACITY_PERCENT.get());

        // Each edge takes the border color unless the neighbouring chunk belongs to a faction of
        // the same name. Only the outline of a contiguous claim area is drawn.
        resultStore[0] = fillColor;
        resultStore[1] = sameFaction(top, claim) ? fillColor : borderColor;
        resultStore[2] = sameFaction(right, claim) ? fillColor : borderColor;
        resultStore[3] = sameFaction(bottom, claim) ? fillColor : borderColor;
        resultStore[4] = sameFaction(left, claim) ? fillColor : borderColor;
        return resultStore;
    }

    private boolean sameFaction(@Nullable ClientGlobalClaimData.ClaimInfo a, ClientGlobalClaimData.ClaimInfo b) {
        return a != null && a.factionName.equals(b.factionName);
    }

    @Override
    public int calculateRegionHash(ResourceKey<Level> dimension, int regionX, int regionZ) {
        // The hash depends only on the data version and the region position, not on the claims
        // inside the region. Any replaceDimension or clearAll call therefore changes the hash of
        // every region.
        return Objects.hash(ClientGlobalClaimData.getDataVersion(), regionX, regionZ);
    }

    @Nullable
    @Override
    public Component getChunkHighlightSubtleTooltip(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        ClientGlobalClaimData.ClaimInfo claim = getClaim(dimension, chunkX, chunkZ);
        // The subtle tooltip shows only the faction name. The blunt tooltip below is always null.
        return claim == null ? null : Component.literal(claim.factionName);
    }

    @Nullable
    @Override
    public Component getChunkHighlightBluntTooltip(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        return null;
    }

    @Override
    public void addMinimapBlockHighlightTooltips(List<Component> list, ResourceKey<Level> dimension, int blockX, int blockZ, int width) {
        // An arithmetic shift by 4 turns block coordinates into chunk coordinates and floors
        // negatives. Example: block -1 gives chunk -1, and block 17 gives chunk 1.
        ClientGlobalClaimData.ClaimInfo claim = getClaim(dimension, blockX >> 4, blockZ >> 4);
        if (claim != null) {
            list.add(Component.literal(claim.factionName));
        }
    }

}
