/*
 * Minimap chunk highlighter that tints each chunk claimed in ClientGlobalClaimData with its
 * faction's color. Every check is gated on the show-claims config option. getColors() fills the
 * inherited resultStore with a fill color and four edge colors. Those colors are derived from the
 * claim color at the configured fill and border opacities.
 */
package me.lanralio.factionfriction.compat.xaero;

import javax.annotation.Nullable;

import me.lanralio.factionfriction.config.FFConfig;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import xaero.common.minimap.highlight.ChunkHighlighter;
import xaero.hud.minimap.info.render.compile.InfoDisplayCompiler;

public class FactionFrictionMinimapHighlighter extends ChunkHighlighter {

    public FactionFrictionMinimapHighlighter() {
        super(true);
    }

    private ClientGlobalClaimData.ClaimInfo getClaim(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        return ClientGlobalClaimData.get(dimension.location().toString(), chunkX, chunkZ);
    }

    @Override
    public boolean regionHasHighlights(ResourceKey<Level> dimension, int regionX, int regionZ) {
        // This is a coarse filter: any claim anywhere in the dimension makes every region of that
        // dimension report highlights. chunkIsHighlit then decides per chunk.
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

        // Neighbours are read in top, right, bottom, left order, where top is Z minus one. This
        // order matches resultStore indices 1 to 4.
        ClientGlobalClaimData.ClaimInfo top = getClaim(dimension, chunkX, chunkZ - 1);
        ClientGlobalClaimData.ClaimInfo right = getClaim(dimension, chunkX + 1, chunkZ);
        ClientGlobalClaimData.ClaimInfo bottom = getClaim(dimension, chunkX, chunkZ + 1);
        ClientGlobalClaimData.ClaimInfo left = getClaim(dimension, chunkX - 1, chunkZ);

        int fillColor = XaeroColorUtil.toXaeroColor(claim.color, FFConfig.XAERO_CLAIM_FILL_OPACITY_PERCENT.get());
        int borderColor = XaeroColorUtil.toXaeroColor(claim.color, FFConfig.XAERO_CLAIM_BORDER_OPACITY_PERCENT.get());

        // Index 0 is the fill. Example: chunk (5,5) and chunk (5,4) both belong to faction A, and
        // (6,5) is unclaimed. Then the top edge gets the fill color and the right edge gets the
        // border color, so the border only traces a faction's outer outline.
        resultStore[0] = fillColor;
        resultStore[1] = sameFaction(top, claim) ? fillColor : borderColor;
        resultStore[2] = sameFaction(right, claim) ? fillColor : borderColor;
        resultStore[3] = sameFaction(bottom, claim) ? fillColor : borderColor;
        resultStore[4] = sameFaction(left, claim) ? fillColor : borderColor;
        return resultStore;
    }

    private boolean sameFaction(@Nullable ClientGlobalClaimData.ClaimInfo a, ClientGlobalClaimData.ClaimInfo b) {
        // Factions are compared by name, so adjacent claims from two factions with the same name
        // merge without a border.
        return a != null && a.factionName.equals(b.factionName);
    }

    @Override
    public void addChunkHighlightTooltips(InfoDisplayCompiler compiler, ResourceKey<Level> dimension, int chunkX, int chunkZ, int width) {
        ClientGlobalClaimData.ClaimInfo claim = getClaim(dimension, chunkX, chunkZ);
        if (claim != null) {
            compiler.addLine(Component.literal(claim.factionName));
        }
    }

}
