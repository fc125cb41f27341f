/*
 * Checks how faction claims and teammate positions reach the map mods: Xaero's minimap and world
 * map, JourneyMap and BlueMap. The first three are loaded once by mapMods, while BlueMap is built
 * inside its own test. Claims are sent as packets by whichever player last joined with the client.
 * The test then reads back the client claim store, highlight colours, tooltips, overlays and
 * markers, often after server ticks that carry the updates. Each map's config switch is turned off
 * inside withConfig, which restores the old values afterwards.
 */
package me.lanralio.factionfriction;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.BlueMapWorld;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import de.bluecolored.bluemap.api.markers.ShapeMarker;

import journeymap.api.v2.client.JourneyMapHost;
import journeymap.api.v2.client.display.MarkerOverlay;
import journeymap.api.v2.client.display.PolygonOverlay;

import me.lanralio.factionfriction.compat.journeymap.FactionFrictionJourneyMapPlugin;
import me.lanralio.factionfriction.compat.xaero.ClientGlobalClaimData;
import me.lanralio.factionfriction.compat.xaero.FactionFrictionMinimapHighlighter;
import me.lanralio.factionfriction.compat.xaero.FactionFrictionWorldMapHighlighter;
import me.lanralio.factionfriction.compat.xaero.XaeroClaimSelection;
import me.lanralio.factionfriction.config.FFConfig;
import me.lanralio.factionfriction.data.ClientTeammateData;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.mixin.xaero.MinimapHighlighterRegistryMixin;
import me.lanralio.factionfriction.mixin.xaero.WorldMapHighlighterRegistryMixin;
import me.lanralio.factionfriction.network.FFNetwork;
import me.lanralio.factionfriction.network.PacketClaimChunk;
import me.lanralio.factionfriction.network.PacketInvitePlayer;
import me.lanralio.factionfriction.network.PacketUnclaimChunk;
import me.lanralio.factionfriction.network.PacketUpdateFactionCustomization;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.Inject;

import xaero.common.HudMod;
import xaero.hud.minimap.info.render.compile.InfoDisplayCompiler;
import xaero.map.WorldMap;
import xaero.map.gui.GuiMap;
import xaero.map.gui.MapTileSelection;
import xaero.map.gui.dropdown.rightclick.RightClickOption;

class MapModsTest {
    /**
     * Key the client claim store uses for the overworld.
     */
    private static final String OVERWORLD = "minecraft:overworld";
    /**
     * Non-null once mapMods has run, and doubles as the flag that skips loading again.
     */
    private static JourneyMapHost journeyMap;

    @Test
    void claimsReachTheClientOnLoginOnChangeAndOnTheTick() {
        TestHost host = new TestHost();
        mapMods();
        // Bob's claim at 5,5 exists before Alice joins, so her client store holds it from login
        // alone.
        ServerPlayer bob = host.joinWithClient("Bob");
        faction(host, "South", "SOU", "ff0000", bob);
        claim(5, 5);
        ServerPlayer alice = host.joinWithClient("Alice");
        assertEquals(Set.of("5,5 South"), claims());
        // The data version is noted so that North's claim can be shown to raise it.
        int version = ClientGlobalClaimData.getDataVersion();

        faction(host, "North", "NOR", "3366ff", alice);
        // Alice's claim at 5,5 is refused with South's name, and the store keeps South there.
        claim(0, 0);
        claim(5, 5);
        assertEquals(Set.of("5,5 South", "0,0 North"), claims());
        assertTrue(ClientGlobalClaimData.getDataVersion() > version);
        assertEquals(TestHost.text("msg.factionfriction.claim.already_claimed_by", "South"), TestHost.notifications(alice).get(TestHost.notifications(alice).size() - 1));

        // A recolour broadcasts nothing itself; the server tick sends the change.
        FFNetwork.sendToServer(new PacketUpdateFactionCustomization("North", "NOR", 0x00ff00));
        // Reading the colour before and after 100 ticks separates the customization packet from
        // the tick-driven sync.
        assertEquals(0x3366ff, ClientGlobalClaimData.get(OVERWORLD, 0, 0).color);
        host.tick(100);
        assertEquals(0x00ff00, ClientGlobalClaimData.get(OVERWORLD, 0, 0).color);

        // With both the Xaero and JourneyMap switches off, the next sync empties the client store.
        // withConfig then puts both switches back as they were.
        withConfig(() -> {
            host.tick(100);
            assertEquals(Set.of(), claims());
        }, FFConfig.SHOW_CLAIMS_ON_XAERO_MAP, false, FFConfig.SHOW_CLAIMS_ON_JOURNEYMAP, false);
    }

    @Test
    void xaeroMapsColourClaimsAndGiveTheirTooltips() throws Exception {
        // Reads the mixin config from the classpath and checks that each highlighter mixin is
        // listed under the client section with an xaero. prefix. It also checks that the mixin's
        // first declared method injects into the constructor.
        String mixins = new String(MapModsTest.class.getResourceAsStream("/factionfriction.mixins.json").readAllBytes());
        for (Class<?> mixin : List.of(MinimapHighlighterRegistryMixin.class, WorldMapHighlighterRegistryMixin.class)) {
            assertTrue(mixins.substring(mixins.indexOf("\"client\"")).contains("\"xaero." + mixin.getSimpleName() + "\""));
            assertArrayEquals(new String[] {"<init>"}, mixin.getDeclaredMethods()[0].getAnnotation(Inject.class).method());
        }
        TestHost host = new TestHost();
        mapMods();
        faction(host, "South", "SOU", "ff0000", host.joinWithClient("Bob"));
        // South's (2,0) and North's (0,0) leave (1,0) unclaimed and without colours until North
        // claims it.
        claim(2, 0);
        faction(host, "North", "NOR", "3366ff", host.joinWithClient("Alice"));
        claim(0, 0);
        assertNull(HudMod.INSTANCE.getChunkHighlightColors(Level.OVERWORLD, 1, 0));
        claim(1, 0);

        // Each colour is the faction RGB followed by an alpha byte, 0x66 for fill and 0xcc for
        // border. Of the five entries the first is fill, and the two North chunks show entry 2 as
        // the side toward +x and entry 4 as the side toward -x. A side facing a same-faction chunk
        // gets fill, so South's lone chunk has border on all four sides.
        int fill = 0x3366ff66, border = 0x3366ffcc;
        assertArrayEquals(new int[] {fill, border, fill, border, border}, HudMod.INSTANCE.getChunkHighlightColors(Level.OVERWORLD, 0, 0));
        assertArrayEquals(new int[] {fill, border, border, border, fill}, HudMod.INSTANCE.getChunkHighlightColors(Level.OVERWORLD, 1, 0));
        assertArrayEquals(new int[] {fill, border, border, border, fill}, WorldMap.mapProcessor.getChunkHighlightColors(Level.OVERWORLD, 1, 0));
        assertArrayEquals(new int[] {0xff000066, 0xff0000cc, 0xff0000cc, 0xff0000cc, 0xff0000cc}, WorldMap.mapProcessor.getChunkHighlightColors(Level.OVERWORLD, 2, 0));
        // Unclaimed chunks and other dimensions give null rather than an array.
        assertNull(WorldMap.mapProcessor.getChunkHighlightColors(Level.OVERWORLD, 3, 0));
        assertNull(HudMod.INSTANCE.getChunkHighlightColors(Level.NETHER, 0, 0));

        InfoDisplayCompiler compiler = new InfoDisplayCompiler();
        // The first minimap highlighter adds the owning faction's name as a tooltip line for
        // South's chunk.
        HudMod.INSTANCE.getHighlighterRegistry().getHighlighters().get(0).addChunkHighlightTooltips(compiler, Level.OVERWORLD, 2, 0, 100);
        assertEquals(List.of("South"), compiler.getLines().stream().map(Component::getString).toList());
        var worldMap = WorldMap.highlighterRegistry.getHighlighters().get(0);
        assertEquals("North", worldMap.getChunkHighlightSubtleTooltip(Level.OVERWORLD, 1, 0).getString());
        List<Component> lines = new ArrayList<>();
        // These tooltips take block coordinates. x -1 falls in unclaimed chunk -1 and x 40 in
        // South's chunk 2, so only one line is added.
        worldMap.addMinimapBlockHighlightTooltips(lines, Level.OVERWORLD, -1, 5, 100);
        worldMap.addMinimapBlockHighlightTooltips(lines, Level.OVERWORLD, 40, 5, 100);
        assertEquals(List.of("South"), lines.stream().map(Component::getString).toList());
    }

    @Test
    void teammatesShowOnEveryMapUntilTurnedOff() {
        TestHost host = new TestHost();
        JourneyMapHost journeyMap = mapMods();
        ServerPlayer alice = host.joinWithClient("Alice");
        faction(host, "North", "NOR", "3366ff", alice);
        ServerPlayer bob = host.join("Bob");
        ServerPlayer carol = host.join("Carol");
        faction(host, "South", "SOU", "ff0000", host.join("Dave"));
        // Alice's client invites Bob and Carol, and each accepts by command. Dave founds South so
        // that a player outside North also exists.
        for (ServerPlayer member : List.of(bob, carol)) {
            FFNetwork.sendToServer(new PacketInvitePlayer(member.getGameProfile().getName()));
            host.command(member, "/ff accept");
        }
        // Bob in the Nether and Carol far off in the overworld are both expected. Alice does not
        // appear among her own teammates.
        bob.teleportTo(host.server.getLevel(Level.NETHER), 8, 70, -8, 0, 0);
        carol.teleportTo(host.server.overworld(), 100, 64, 100, 0, 0);
        host.tick(20);

        Set<String> expected = Set.of("Bob minecraft:the_nether 8,70,-8", "Carol minecraft:overworld 100,64,100");
        // Each map's entries are filtered to the factionfriction tracker and written as name,
        // dimension and truncated position, so all three maps compare with one expected set.
        assertEquals(expected, HudMod.INSTANCE.getPlayerTracker().getTrackedPlayers().stream().filter(p -> p.tracker().equals("factionfriction"))
                .map(p -> host.server.getPlayerList().getPlayer(p.id()).getGameProfile().getName() + " " + p.dimension().location() + " " + (int) p.x() + "," + (int) p.y() + "," + (int) p.z()).collect(Collectors.toSet()));
        assertEquals(expected, WorldMap.playerTrackerSystemManager.getTrackedPlayers().stream().filter(p -> p.system().equals("factionfriction"))
                .map(p -> host.server.getPlayerList().getPlayer(p.id()).getGameProfile().getName() + " " + p.dimension().location() + " " + (int) p.x() + "," + (int) p.y() + "," + (int) p.z()).collect(Collectors.toSet()));
        assertEquals(expected, teammateMarkers(journeyMap));

        // Once Carol leaves and 20 ticks pass, her JourneyMap marker is gone.
        host.server.getPlayerList().remove(carol);
        host.tick(20);
        assertEquals(Set.of("Bob minecraft:the_nether 8,70,-8"), teammateMarkers(journeyMap));
        // Turning teammates off empties the client teammate list and every map's entries within 20
        // ticks.
        withConfig(() -> {
            host.tick(20);
            assertEquals(List.of(), ClientTeammateData.getAll());
            assertEquals(Set.of(), teammateMarkers(journeyMap));
            assertTrue(HudMod.INSTANCE.getPlayerTracker().getTrackedPlayers().isEmpty());
            assertTrue(WorldMap.playerTrackerSystemManager.getTrackedPlayers().isEmpty());
        }, FFConfig.SHOW_TEAMMATES_ON_MAPS, false);
    }

    @Test
    void worldMapSelectionClaimsAndUnclaimsItsRectangle() {
        TestHost host = new TestHost();
        mapMods();
        faction(host, "North", "NOR", "3366ff", host.joinWithClient("Alice"));
        GuiMap map = new GuiMap(WorldMap.mapProcessor);

        // A selection is given by two corners. (1,1)-(0,0) covers the four chunks from 0 to 1 on
        // both axes, and while none of them is owned only Claim is offered. The lists hold nothing
        // but the added entries, so the map's own options are empty here.
        List<RightClickOption> options = options(map, new MapTileSelection(1, 1, 0, 0));
        assertEquals(List.of(TestHost.text("gui.factionfriction.xaero.claim")), options.stream().map(RightClickOption::getDisplayName).toList());
        options.get(0).onSelected(map);
        assertEquals(Set.of("0,0 North", "0,1 North", "1,0 North", "1,1 North"), claims());

        // (1,1)-(2,2) includes the owned (1,1), so Unclaim is offered second. It removes (1,1) and
        // leaves the other three chunks.
        options = options(map, new MapTileSelection(1, 1, 2, 2));
        assertEquals(List.of(TestHost.text("gui.factionfriction.xaero.claim"), TestHost.text("gui.factionfriction.xaero.unclaim")),
                options.stream().map(RightClickOption::getDisplayName).toList());
        options.get(1).onSelected(map);
        assertEquals(Set.of("0,0 North", "0,1 North", "1,0 North"), claims());

        // (0,0)-(16,16) spans 17 by 17 chunks, and its menu is a single inactive selection_limit
        // entry. Selecting that entry anyway changes nothing.
        options = options(map, new MapTileSelection(0, 0, 16, 16));
        assertEquals(List.of(TestHost.text("gui.factionfriction.xaero.selection_limit")), options.stream().map(RightClickOption::getDisplayName).toList());
        assertFalse(options.get(0).isActive());
        options.get(0).onSelected(map);
        assertEquals(3, claims().size());
    }

    @Test
    void journeyMapShowsAndRemovesClaimPolygons() {
        TestHost host = new TestHost();
        JourneyMapHost journeyMap = mapMods();
        faction(host, "South", "SOU", "ff0000", host.joinWithClient("Bob"));
        claim(5, 5);
        faction(host, "North", "NOR", "3366ff", host.joinWithClient("Alice"));
        claim(0, 0);
        claim(-1, 0);
        host.tick(1);
        // Each chunk is its own polygon, titled with the faction and filled with its colour, and
        // the first point is the chunk's block corner: (-1,0) starts at x -16 and South's (5,5) at
        // 80,80.
        assertEquals(Set.of("South ff0000 80,80 minecraft:overworld", "North 3366ff 0,0 minecraft:overworld", "North 3366ff -16,0 minecraft:overworld"), polygons(journeyMap));
        PolygonOverlay polygon = journeyMap.getDisplayed().stream().filter(PolygonOverlay.class::isInstance).map(PolygonOverlay.class::cast).findFirst().orElseThrow();
        assertEquals(0.4f, polygon.getShapeProperties().getFillOpacity());
        assertEquals(0.8f, polygon.getShapeProperties().getStrokeOpacity());
        // The ring starts at that corner and goes +x, then +z, then back, a 16-block square.
        BlockPos corner = polygon.getOuterArea().getPoints().get(0);
        assertEquals(List.of(corner, corner.offset(16, 0, 0), corner.offset(16, 0, 16), corner.offset(0, 0, 16)), polygon.getOuterArea().getPoints());

        // Unclaiming and one tick remove only that chunk's polygon.
        FFNetwork.sendToServer(new PacketUnclaimChunk(-1, 0));
        host.tick(1);
        assertEquals(Set.of("South ff0000 80,80 minecraft:overworld", "North 3366ff 0,0 minecraft:overworld"), polygons(journeyMap));
        // With JourneyMap off, one tick clears every polygon. Once the setting is restored, one
        // more tick brings both back.
        withConfig(() -> {
            host.tick(1);
            assertEquals(Set.of(), polygons(journeyMap));
        }, FFConfig.SHOW_CLAIMS_ON_JOURNEYMAP, false);
        host.tick(1);
        assertEquals(2, polygons(journeyMap).size());
    }

    @Test
    void blueMapGetsOneMarkerPerClaimInEnabledDimensions() {
        TestHost host = new TestHost();
        // BlueMap is built by hand with two overworld maps and one Nether map. The first 100 ticks
        // run before the API is enabled, the later ones after.
        BlueMapAPI api = new BlueMapAPI();
        BlueMapWorld overworld = api.addWorld(Level.OVERWORLD);
        BlueMapMap surface = overworld.addMap("surface");
        BlueMapMap flat = overworld.addMap("flat");
        BlueMapMap nether = api.addWorld(Level.NETHER).addMap("nether");
        faction(host, "South", "SOU", "ff0000", host.joinWithClient("Bob"));
        claim(5, 5);
        faction(host, "North", "NOR", "3366ff", host.joinWithClient("Alice"));
        claim(0, 0);
        claim(1, 0);
        host.tick(100);
        BlueMapAPI.enable(api);
        try {
            host.tick(100);
            // Both overworld maps hold the same three details in the form name, acronym, then
            // chunk x and z, one per claim. The Nether map gets no marker set.
            assertEquals(Set.of("South [SOU]<br>Chunk 5, 5", "North [NOR]<br>Chunk 0, 0", "North [NOR]<br>Chunk 1, 0"), markers(flat));
            assertEquals(markers(flat), markers(surface));
            assertTrue(nether.getMarkerSets().isEmpty());
            // Markers are keyed by faction id, then the chunk's x and z, joined with underscores.
            // Chunk (1,0) spans blocks 16 to 32 on x and 0 to 16 on z, shown by points 0 and 2.
            ShapeMarker marker = surface.getMarkerSets().get("factionfriction_claims").getMarkers()
                    .get(FactionManager.get(host.server).getFactionByName("North").getId() + "_1_0");
            assertArrayEquals(new double[] {16, 0}, marker.getShape().getPoint(0));
            assertArrayEquals(new double[] {32, 16}, marker.getShape().getPoint(2));
            // 0x3366ff splits into 51, 102 and 255; the line alpha is 0.8 and the fill alpha 0.4.
            assertEquals(List.of(51, 102, 255, 0.8f, 0.4f), List.of(marker.getLineColor().getRed(), marker.getLineColor().getGreen(),
                    marker.getLineColor().getBlue(), marker.getLineColor().getAlpha(), marker.getFillColor().getAlpha()));

            // After unclaiming (1,0), the next 100 ticks drop its marker. With the BlueMap switch
            // off, the next sync leaves no marker sets at all.
            FFNetwork.sendToServer(new PacketUnclaimChunk(1, 0));
            host.tick(100);
            assertEquals(Set.of("South [SOU]<br>Chunk 5, 5", "North [NOR]<br>Chunk 0, 0"), markers(surface));
            withConfig(() -> {
                host.tick(100);
                assertTrue(surface.getMarkerSets().isEmpty());
            }, FFConfig.SHOW_CLAIMS_ON_BLUEMAP, false);
        } finally {
            // Runs even when an assertion fails.
            BlueMapAPI.disable();
        }
    }

    /** Xaero's maps and JourneyMap load once per JVM, as in the game: the registries get what the highlighter mixins register. */
    private static JourneyMapHost mapMods() {
        if (journeyMap == null) {
            // The three mods are flagged as loaded before HudMod and WorldMap are created.
            for (String mod : List.of("xaerominimap", "xaeroworldmap", "journeymap")) ModList.get().setLoaded(mod, true);
            HudMod.INSTANCE = new HudMod();
            WorldMap.load();
            // What MinimapHighlighterRegistryMixin and WorldMapHighlighterRegistryMixin run as each registry is built.
            HudMod.INSTANCE.getHighlighterRegistry().register(new FactionFrictionMinimapHighlighter());
            WorldMap.highlighterRegistry.register(new FactionFrictionWorldMapHighlighter());
            // end() closes each registry once the FactionFriction highlighter is in, which the
            // tooltip test later finds with get(0).
            HudMod.INSTANCE.getHighlighterRegistry().end();
            WorldMap.highlighterRegistry.end();
            try {
                // Any reflective failure while loading the plugin becomes an assertion error, so
                // callers need not declare the checked exception.
                journeyMap = JourneyMapHost.load(FactionFrictionJourneyMapPlugin.class);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        return journeyMap;
    }

    private static void faction(TestHost host, String name, String acronym, String color, ServerPlayer creator) {
        // The colour is given as hex digits without '#', and the creator by profile name; no
        // player is the source.
        host.command(null, "/ffadmin createfaction \"" + name + "\" " + acronym + " " + color + " " + creator.getGameProfile().getName());
    }

    /** The client's player claims a chunk. */
    private static void claim(int chunkX, int chunkZ) {
        FFNetwork.sendToServer(new PacketClaimChunk(chunkX, chunkZ));
    }

    private static Set<String> claims() {
        // Each packed key is printed as its high 32 bits, a comma, then its low 32 bits, followed
        // by the owner's name. A dimension with no claims gives an empty set.
        return ClientGlobalClaimData.getAllUnmodifiable().getOrDefault(OVERWORLD, Map.of()).entrySet().stream()
                .map(e -> (int) (e.getKey() >> 32) + "," + (int) e.getKey().longValue() + " " + e.getValue().factionName).collect(Collectors.toSet());
    }

    /** The world map's right-click menu for a selection, with what GuiMapClaimsMixin adds. */
    private static List<RightClickOption> options(GuiMap map, MapTileSelection selection) {
        // The tiles are selected before the menu is read, and the same selection is passed to
        // addOptions.
        map.selectTiles(selection);
        ArrayList<RightClickOption> options = map.getRightClickOptions();
        XaeroClaimSelection.addOptions(map, options, selection);
        return options;
    }

    private static Set<String> teammateMarkers(JourneyMapHost journeyMap) {
        // Uses the same name, dimension and x,y,z form as the tracker checks, with the marker
        // title as the name.
        return journeyMap.getDisplayed().stream().filter(MarkerOverlay.class::isInstance).map(MarkerOverlay.class::cast)
                .map(m -> m.getTitle() + " " + m.getDimension().location() + " " + m.getPoint().getX() + "," + m.getPoint().getY() + "," + m.getPoint().getZ())
                .collect(Collectors.toSet());
    }

    private static Set<String> polygons(JourneyMapHost journeyMap) {
        // Prints the fill colour as hex without leading zeros and only the ring's first point,
        // giving one string per chunk polygon.
        return journeyMap.getDisplayed().stream().filter(PolygonOverlay.class::isInstance).map(PolygonOverlay.class::cast)
                .map(p -> p.getTitle() + " " + Integer.toHexString(p.getShapeProperties().getFillColor()) + " " + p.getOuterArea().getPoints().get(0).getX()
                        + "," + p.getOuterArea().getPoints().get(0).getZ() + " " + p.getDimension().location())
                .collect(Collectors.toSet());
    }

    private static Set<String> markers(BlueMapMap map) {
        // Throws a NullPointerException if the map has no claim marker set yet.
        MarkerSet set = map.getMarkerSets().get("factionfriction_claims");
        return set.getMarkers().values().stream().map(ShapeMarker::getDetail).collect(Collectors.toSet());
    }

    /** Runs the check with the settings changed (setting, value, ...), then puts them back. */
    @SuppressWarnings("unchecked")
    private static void withConfig(Runnable check, Object... settings) {
        // Settings come in pairs, and old values are saved in order so that old.get(i / 2) belongs
        // to the pair at i. The finally restores them even when the check throws.
        List<Object> old = new ArrayList<>();
        for (int i = 0; i < settings.length; i += 2) {
            ModConfigSpec.ConfigValue<Object> value = (ModConfigSpec.ConfigValue<Object>) settings[i];
            old.add(value.get());
            value.set(settings[i + 1]);
        }
        try {
            check.run();
        } finally {
            for (int i = 0; i < settings.length; i += 2) ((ModConfigSpec.ConfigValue<Object>) settings[i]).set(old.get(i / 2));
        }
    }
}
