/*
 * Draws the player's faction teammates as skin-face markers and claimed chunks as square polygons
 * on JourneyMap. Each layer is rebuilt only when its config toggle flips or its client data
 * version changes. JourneyMap hands its client API to initialize, and tick, which
 * OptionalMapCompat calls by reflection, does nothing until that API is set. Teammate markers are
 * kept in a list and removed one by one, while claim polygons are cleared as a group by mod id and
 * display type.
 */
package me.lanralio.factionfriction.compat.journeymap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.IClientPlugin;
import journeymap.api.v2.client.display.DisplayType;
import journeymap.api.v2.client.display.MarkerOverlay;
import journeymap.api.v2.client.display.PolygonOverlay;
import journeymap.api.v2.client.model.MapImage;
import journeymap.api.v2.client.model.MapPolygon;
import journeymap.api.v2.client.model.ShapeProperties;
import journeymap.api.v2.common.JourneyMapPlugin;

import me.lanralio.factionfriction.compat.xaero.ClientGlobalClaimData;
import me.lanralio.factionfriction.config.FFConfig;
import me.lanralio.factionfriction.data.ClientTeammateData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

@JourneyMapPlugin(apiVersion = "2.0.0")
public class FactionFrictionJourneyMapPlugin implements IClientPlugin {

    /**
     * Null until JourneyMap calls initialize; tick returns early while it is null, so neither
     * refresh method ever sees a null API.
     */
    private static IClientAPI api;
    private static int teammateVersion = -1;
    private static int claimVersion = -1;
    /**
     * The toggle values last applied, compared in tick so that turning a config option on or off
     * forces a refresh even when the data version has not moved.
     */
    private static boolean teammatesEnabled;
    private static boolean claimsEnabled;
    /**
     * Holds only the markers that show accepted, so refreshTeammates removes exactly what is on
     * the map and nothing else.
     */
    private static final List<MarkerOverlay> teammateMarkers = new ArrayList<>();

    @Override
    public void initialize(IClientAPI iClientAPI) {
        api = iClientAPI;
        // Resetting both counters to -1 makes a later tick rebuild both layers for the new API
        // whenever the current data versions differ from -1.
        teammateVersion = -1;
        claimVersion = -1;
    }

    @Override
    public String getModId() {
        return "factionfriction";
    }

    public static void tick() {
        if (api == null) {
            return;
        }

        boolean showTeammates = FFConfig.SHOW_TEAMMATES_ON_MAPS.get();
        // A refresh runs when either value differs. For example, with the toggle unchanged and the
        // version moving from 4 to 5, the teammate markers are rebuilt once, and the next tick
        // sees 5 and skips.
        if (showTeammates != teammatesEnabled || teammateVersion != ClientTeammateData.getDataVersion()) {
            refreshTeammates(showTeammates);
        }

        boolean showClaims = FFConfig.SHOW_CLAIMS_ON_JOURNEYMAP.get();
        if (showClaims != claimsEnabled || claimVersion != ClientGlobalClaimData.getDataVersion()) {
            refreshClaims(showClaims);
        }
    }

    private static void refreshTeammates(boolean enabled) {
        for (MarkerOverlay marker : teammateMarkers) {
            api.remove(marker);
        }
        teammateMarkers.clear();
        teammatesEnabled = enabled;
        // The state and version are recorded before the disabled and no-connection exits, so those
        // cases do not refresh again every tick; with no connection the list stays empty until the
        // version or the toggle changes.
        teammateVersion = ClientTeammateData.getDataVersion();

        if (!enabled) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getConnection() == null) {
            return;
        }
        for (ClientTeammateData.Teammate teammate : ClientTeammateData.getAll()) {
            PlayerInfo info = minecraft.getConnection().getPlayerInfo(teammate.id());
            // Teammates missing from the connection's player info are skipped, because their skin
            // texture comes from that entry.
            if (info == null) {
                continue;
            }
            // Takes the 8×8 region at (8, 8) of the skin texture, which is the face in the
            // standard skin layout, and draws it at 16×16 centred on the marker position.
            MapImage icon = new MapImage(info.getSkin().texture(), 8, 8, 8, 8, 0x00FFFFFF, 1.0f)
                    .setDisplayWidth(16.0)
                    .setDisplayHeight(16.0)
                    .centerAnchors()
                    .setBlur(false);
            MarkerOverlay marker = new MarkerOverlay("factionfriction",
                    BlockPos.containing(teammate.x(), teammate.y(), teammate.z()),
                    icon);
            marker.setDimension(dimension(teammate.dimension()));
            marker.setTitle(teammate.name());
            marker.setLabel(teammate.name());
            // When show throws, the marker is dropped and never added to the list, so later
            // refreshes do not try to remove it.
            try {
                api.show(marker);
                teammateMarkers.add(marker);
            } catch (Exception ignored) {
            }
        }
    }

    private static void refreshClaims(boolean enabled) {
        // Removing every polygon under this mod id clears the previous claim layer without keeping
        // a list of overlays.
        api.removeAll("factionfriction", DisplayType.Polygon);
        claimsEnabled = enabled;
        claimVersion = ClientGlobalClaimData.getDataVersion();

        if (!enabled) {
            return;
        }

        // Config percentages become 0–1 opacities; for example, 35 gives 0.35.
        float fillOpacity = FFConfig.JOURNEYMAP_CLAIM_FILL_OPACITY_PERCENT.get() / 100.0f;
        float borderOpacity = FFConfig.JOURNEYMAP_CLAIM_BORDER_OPACITY_PERCENT.get() / 100.0f;

        for (Map.Entry<String, Map<Long, ClientGlobalClaimData.ClaimInfo>> dimensionEntry : ClientGlobalClaimData.getAllUnmodifiable().entrySet()) {
            ResourceKey<Level> dimension = dimension(dimensionEntry.getKey());
            for (Map.Entry<Long, ClientGlobalClaimData.ClaimInfo> claimEntry : dimensionEntry.getValue().entrySet()) {
                // The key packs chunk X in the high 32 bits and chunk Z in the low 32; the int
                // cast keeps the low bits as signed, so the key (3L << 32) | 0xFFFFFFFEL decodes
                // to chunk (3, -2).
                int chunkX = (int) (claimEntry.getKey() >> 32);
                int chunkZ = (int) claimEntry.getKey().longValue();
                // Chunk to block coordinates: chunk 3 starts at block 48 and the square runs to
                // 64, the first block of the next chunk, so neighbouring claim squares share
                // edges; Y is fixed at 64.
                int minX = chunkX << 4;
                int minZ = chunkZ << 4;
                ClientGlobalClaimData.ClaimInfo claim = claimEntry.getValue();

                ShapeProperties shape = new ShapeProperties()
                        .setFillColor(claim.color)
                        .setStrokeColor(claim.color)
                        .setFillOpacity(fillOpacity)
                        .setStrokeOpacity(borderOpacity)
                        .setStrokeWidth(1.0f);
                MapPolygon polygon = new MapPolygon(
                        new BlockPos(minX, 64, minZ),
                        new BlockPos(minX + 16, 64, minZ),
                        new BlockPos(minX + 16, 64, minZ + 16),
                        new BlockPos(minX, 64, minZ + 16)
                );
                PolygonOverlay overlay = new PolygonOverlay("factionfriction", dimension, shape, polygon);
                overlay.setTitle(claim.factionName);
                try {
                    api.show(overlay);
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static ResourceKey<Level> dimension(String id) {
        // Ids come from data strings such as "minecraft:the_nether"; an id without a namespace
        // parses into the minecraft namespace.
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(id));
    }
}
