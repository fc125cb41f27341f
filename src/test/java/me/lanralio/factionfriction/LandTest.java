/*
 * Drives the land features end to end through a TestHost server with a simulated client. Each test
 * builds factions with the admin create command. It then presses screen buttons, clicks map cells
 * or sends packets the way the client would, and checks both the server-side faction state and the
 * last notification the player received. Helpers find widgets by their translated label, pack
 * chunk coordinates with ChunkPos.asLong, and teleport a player to a chunk's centre. Config values
 * changed inside a test are put back in finally blocks, because they outlive a single test.
 */
package me.lanralio.factionfriction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.mojang.blaze3d.platform.InputConstants;

import me.lanralio.factionfriction.client.screen.CapitalMapScreen;
import me.lanralio.factionfriction.client.screen.ChunkMapScreen;
import me.lanralio.factionfriction.config.FFConfig;
import me.lanralio.factionfriction.data.ClientFactionData;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.faction.FactionRank;
import me.lanralio.factionfriction.faction.FactionTier;
import me.lanralio.factionfriction.network.FFNetwork;
import me.lanralio.factionfriction.network.PacketBatchClaims;
import me.lanralio.factionfriction.network.PacketDesignateCapital;
import me.lanralio.factionfriction.network.PacketManagePlot;
import me.lanralio.factionfriction.util.ChunkRectangleSelection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Land: claims, the chunk map, the capital, plots, auto borders, entering land and batch claims. */
class LandTest {

    /**
     * Alice has the client, so button presses act as her. Bob joins server-side only, and his
     * South claim at (3, 0) is made directly through the manager to give Alice a foreign chunk to
     * run into.
     */
    @Test
    void claimAndUnclaimTheCurrentChunkFromTheLandTab() {
        TestHost host = new TestHost();
        ServerPlayer alice = host.joinWithClient("Alice");
        ServerPlayer bob = host.join("Bob");
        Faction north = faction(host, alice, "North", "NOR");
        Faction south = faction(host, bob, "South", "SOU");
        FactionManager.get(host.server).claimChunk(bob, south, new ChunkPos(3, 0));
        openLandTab(host);

        // No standIn precedes this press, yet (0, 0) ends up claimed, so the test depends on Alice
        // joining inside chunk (0, 0).
        press("gui.factionfriction.button.claim_chunk");
        standIn(alice, 1, 0);
        press("gui.factionfriction.button.claim_chunk");
        assertEquals(Set.of(chunk(0, 0), chunk(1, 0)), north.getClaimedChunks());
        assertEquals(TestHost.text("msg.factionfriction.claim.success", "North"), last(alice));
        // The map update came back, centred on Alice's chunk (1, 0).
        assertEquals(Map.of(-1, true, 0, true, 2, false), ClientFactionData.getNearbyClaims().stream()
                .collect(Collectors.toMap(d -> d.relX, d -> d.isYours)));

        // Chunk (3, 0) belongs to South, so the claim is refused with South's name and neither
        // faction's land changes.
        standIn(alice, 3, 0);
        press("gui.factionfriction.button.claim_chunk");
        assertEquals(TestHost.text("msg.factionfriction.claim.already_claimed_by", "South"), last(alice));
        standIn(alice, 1, 0);
        // Unclaiming (1, 0) leaves (0, 0) with North and does not touch South's chunk.
        press("gui.factionfriction.button.unclaim_chunk");
        assertEquals(TestHost.text("msg.factionfriction.unclaim.success"), last(alice));
        assertEquals(Set.of(chunk(0, 0)), north.getClaimedChunks());
        assertEquals(Set.of(chunk(3, 0)), south.getClaimedChunks());
    }

    /**
     * The claim rules tested inside the try block depend on two config overrides. The finally
     * restores their defaults even when an assertion fails.
     */
    @Test
    void claimRulesRefuseOtherDimensionsNonAdjacentLandTheTierLimitCapitalsAndWartime() {
        TestHost host = new TestHost();
        ServerPlayer alice = host.joinWithClient("Alice");
        Faction north = faction(host, alice, "North", "NOR");
        openLandTab(host);
        try {
            FFConfig.REQUIRE_ADJACENT_CLAIMS.set(true);
            FFConfig.MAX_CLAIMS_TEAM.set(2);
            // Standing in the Nether gives the dimension refusal before North owns any chunk.
            alice.teleportTo(host.server.getLevel(Level.NETHER), 8, 64, 8, 0, 0);
            press("gui.factionfriction.button.claim_chunk");
            assertEquals(TestHost.text("msg.factionfriction.claim.dimension_disabled"), last(alice));
            standIn(alice, 0, 0);
            press("gui.factionfriction.button.claim_chunk");
            // With only (0, 0) owned, (2, 0) is one chunk off and is refused as not adjacent.
            // After (1, 0) fills the gap, the same chunk is refused only because the limit of 2 is
            // reached.
            standIn(alice, 2, 0);
            press("gui.factionfriction.button.claim_chunk");
            assertEquals(TestHost.text("msg.factionfriction.claim.must_be_adjacent"), last(alice));
            standIn(alice, 1, 0);
            press("gui.factionfriction.button.claim_chunk");
            standIn(alice, 2, 0);
            press("gui.factionfriction.button.claim_chunk");
            assertEquals(TestHost.text("msg.factionfriction.claim.limit_reached", 2), last(alice));
            assertEquals(Set.of(chunk(0, 0), chunk(1, 0)), north.getClaimedChunks());
        } finally {
            FFConfig.REQUIRE_ADJACENT_CLAIMS.set(FFConfig.REQUIRE_ADJACENT_CLAIMS.getDefault());
            FFConfig.MAX_CLAIMS_TEAM.set(FFConfig.MAX_CLAIMS_TEAM.getDefault());
        }

        // The remaining checks run with default config. Designating (1, 0) as capital directly on
        // the faction makes unclaiming that chunk refused.
        north.designateCapital(Set.of(chunk(1, 0)));
        standIn(alice, 1, 0);
        press("gui.factionfriction.button.unclaim_chunk");
        assertEquals("Move your capital before unclaiming a capital chunk.", last(alice));
        // The raid flag blocks both claiming and unclaiming. The final set shows that neither
        // press changed the two chunks.
        north.getWarData().isRaidActive = true;
        press("gui.factionfriction.button.claim_chunk");
        assertEquals(TestHost.text("msg.factionfriction.claim.at_war"), last(alice));
        standIn(alice, 0, 0);
        press("gui.factionfriction.button.unclaim_chunk");
        assertEquals(TestHost.text("msg.factionfriction.unclaim.at_war"), last(alice));
        assertEquals(Set.of(chunk(0, 0), chunk(1, 0)), north.getClaimedChunks());
    }

    /**
     * South's claim at (0, 1) sits one cell below the map's centre and is used to show that
     * clicking a foreign cell does nothing.
     */
    @Test
    void chunkMapClaimsAndUnclaimsByClickPansAndUnclaimsAll() {
        TestHost host = new TestHost();
        ServerPlayer alice = host.joinWithClient("Alice");
        ServerPlayer bob = host.join("Bob");
        Faction north = faction(host, alice, "North", "NOR");
        Faction south = faction(host, bob, "South", "SOU");
        FactionManager.get(host.server).claimChunk(bob, south, new ChunkPos(0, 1));
        openLandTab(host);
        press("gui.factionfriction.button.view_chunk_map");
        assertInstanceOf(ChunkMapScreen.class, Minecraft.getInstance().screen);
        assertTrue(ClientFactionData.mapReady());

        // A click on an unowned cell claims it and a click on an owned one unclaims it. Here
        // (0,0), (1,0) and (2,0) are claimed, then the second click on (1,0) gives it back,
        // leaving (0,0) and (2,0).
        clickCell(0, 0);
        clickCell(1, 0);
        clickCell(2, 0);
        clickCell(1, 0);
        assertEquals(Set.of(chunk(0, 0), chunk(2, 0)), north.getClaimedChunks());
        // Counting notifications before the click shows that the foreign cell sends no request at
        // all, rather than a refused one.
        int sent = TestHost.notifications(alice).size();
        clickCell(0, 1);
        assertEquals(sent, TestHost.notifications(alice).size(), "another faction's cell sends nothing");
        assertEquals(Set.of(chunk(0, 1)), south.getClaimedChunks());

        // Panning East moves the centre 8 chunks along x, so cell (8, 8) becomes chunk (16, 8). It
        // is refused with too_far and the value 256, and stays unclaimed.
        press("East");
        assertTrue(drawn().contains("Center: 8, 0"));
        clickCell(8, 8);
        assertEquals(TestHost.text("msg.factionfriction.claim.too_far", 256), last(alice));
        assertFalse(north.hasChunk(new ChunkPos(16, 8)));

        // Unclaim All is refused while a capital exists. Once the capital set is emptied, both
        // remaining chunks go, and the refreshed nearby data holds a single entry that is not
        // Alice's.
        north.designateCapital(Set.of(chunk(0, 0)));
        press("Unclaim All");
        assertEquals("Remove your capital in the Capital Map before unclaiming all land.", last(alice));
        north.designateCapital(Set.of());
        press("Unclaim All");
        assertEquals(TestHost.text("msg.factionfriction.unclaim.all_success_plural", 2, "North"), last(alice));
        assertTrue(north.getClaimedChunks().isEmpty());
        assertEquals(List.of(false), ClientFactionData.getNearbyClaims().stream().map(d -> d.isYours).toList());
    }

    /**
     * colonyLeaderWithClient gives Alice a Colony owning the six chunks from (0,0) to (2,1).
     * Claiming (4,0) separately adds an owned chunk that shares no edge with that rectangle.
     */
    @Test
    void capitalIsChosenOnTheCapitalMapAndRemoved() {
        TestHost host = new TestHost();
        ServerPlayer alice = colonyLeaderWithClient(host, 0, 0, 2, 1);
        Faction north = FactionManager.get(host.server).getFactionByPlayer(alice.getUUID());
        FactionManager.get(host.server).claimChunk(alice, north, new ChunkPos(4, 0));
        Minecraft mc = Minecraft.getInstance();
        // Pressing K and running one tick, as openLandTab does, opens the faction screen before
        // its sidebar is used.
        mc.pressKey(InputConstants.KEY_K);
        host.tick(1);
        press("gui.factionfriction.sidebar.faction");
        press("gui.factionfriction.button.designate_capital");
        assertInstanceOf(CapitalMapScreen.class, mc.screen);

        // With three cells the screen asks for four. (5,5) is unowned, and (4,0) is owned but
        // touches no selected cell, so both clicks show a refusal instead of joining the
        // selection; the final set proves neither was added.
        clickCell(0, 0);
        clickCell(1, 0);
        clickCell(2, 0);
        press("Designate Capital");
        assertTrue(drawn().contains("Select 4 chunks first."));
        clickCell(5, 5);
        assertTrue(drawn().contains("Choose land owned by your faction."));
        clickCell(4, 0);
        assertTrue(drawn().contains("Keep the selection connected by shared edges."));
        clickCell(2, 1);
        press("Designate Capital");
        assertEquals(Set.of(chunk(0, 0), chunk(1, 0), chunk(2, 0), chunk(2, 1)), north.getCapitalChunks());
        assertEquals(TestHost.text("msg.factionfriction.capital.formed"), last(alice));

        // Remove Capital works from the same screen and reports back to Alice.
        press("Remove Capital");
        assertFalse(north.hasCapital());
        assertEquals("Capital removed.", last(alice));
    }

    /**
     * The server refuses each of the three sets with the same message. The first has too few
     * chunks, the second includes (3, 0), which the faction does not own, and in the third (2, 0)
     * touches the others only at the corner of (1, 1).
     */
    @Test
    void capitalRulesRefuseWrongSizeForeignOrDiagonalSetsAndTeamsAndMembers() {
        TestHost host = new TestHost();
        ServerPlayer alice = colonyLeaderWithClient(host, 0, 0, 2, 1);
        Faction north = FactionManager.get(host.server).getFactionByPlayer(alice.getUUID());
        String refusal = "Select exactly 4 edge-connected chunks belonging to your faction.";
        for (Set<Long> chunks : List.of(Set.of(chunk(0, 0), chunk(1, 0), chunk(2, 0)),
                Set.of(chunk(0, 0), chunk(1, 0), chunk(2, 0), chunk(3, 0)),
                Set.of(chunk(0, 0), chunk(0, 1), chunk(1, 1), chunk(2, 0)))) {
            FFNetwork.sendToServer(new PacketDesignateCapital(chunks));
            assertEquals(refusal, last(alice));
        }
        assertFalse(north.hasCapital());

        // A valid 2x2 square is sent twice: first while the faction is a Team, then while Alice's
        // rank is plain member. No capital exists after both attempts.
        Set<Long> square = Set.of(chunk(0, 0), chunk(1, 0), chunk(0, 1), chunk(1, 1));
        north.setTier(FactionTier.TEAM);
        FFNetwork.sendToServer(new PacketDesignateCapital(square));
        north.setTier(FactionTier.COLONY);
        north.getMembers().put(alice.getUUID(), FactionRank.MEMBER);
        FFNetwork.sendToServer(new PacketDesignateCapital(square));
        assertFalse(north.hasCapital());
    }

    /**
     * Bob and Carol are added to North through the manager without a client; Alice drives the
     * screens.
     */
    @Test
    void plotsAreAssignedListedSharedAndUnassigned() {
        TestHost host = new TestHost();
        ServerPlayer alice = colonyLeaderWithClient(host, 0, 0, 1, 0);
        Faction north = FactionManager.get(host.server).getFactionByPlayer(alice.getUUID());
        ServerPlayer bob = member(host, north, "Bob");
        ServerPlayer carol = member(host, north, "Carol");
        openLandTab(host);

        // Assigning the chunk Alice stands in, (0,0), to Bob shows up both in the faction's plot
        // map and in the client's plot list. The list row is then pressed by its label to open
        // that plot.
        press("Plot Management");
        press("Assign Current Chunk");
        press("Assign to Bob");
        assertEquals(Map.of(chunk(0, 0), bob.getUUID()), north.getChunkPlots());
        assertEquals(List.of("Bob"), ClientFactionData.getPlots().stream().map(ClientFactionData.PlotEntry::ownerName).toList());
        press("Plot 0, 0  |  Bob");
        press("Manage Player Access");
        // The access button's label flips between Blocked and Allowed. Blocked adds Carol to the
        // chunk's permission set, and Allowed removes her along with the chunk's whole entry.
        press("Blocked: Carol");
        assertEquals(Set.of(carol.getUUID()), north.getPlotPermissions().get(chunk(0, 0)));
        press("Allowed: Carol");
        assertFalse(north.getPlotPermissions().containsKey(chunk(0, 0)));

        // The Land tab's give-chunk list assigns the chunk Alice stands in.
        standIn(alice, 1, 0);
        openLandTab(host);
        giveChunkTo("Carol");
        assertEquals(carol.getUUID(), north.getChunkPlots().get(chunk(1, 0)));
        // (5,5) is outside North's land, so giving it is refused as not owned.
        standIn(alice, 5, 5);
        giveChunkTo("Bob");
        assertEquals(TestHost.text("msg.factionfriction.assign_plot.not_owned"), last(alice));

        // Bob, a plain member, sees only his own plot and cannot unassign Carol's.
        host.server.getPlayerList().remove(bob);
        // Removing Bob and rejoining him with the client makes the following presses and packets
        // act as Bob. His plot list then shows only his own plot, although Carol has one too.
        host.joinWithClient("Bob");
        openLandTab(host);
        press("Plot Management");
        assertEquals(List.of("Bob"), ClientFactionData.getPlots().stream().map(ClientFactionData.PlotEntry::ownerName).toList());
        // The unassign packet for Carol's plot, sent by a plain member, leaves her as owner.
        FFNetwork.sendToServer(new PacketManagePlot(PacketManagePlot.Action.UNASSIGN, chunk(1, 0)));
        assertEquals(carol.getUUID(), north.getChunkPlots().get(chunk(1, 0)));
        press("Plot 0, 0  |  Bob");
        assertTrue(Minecraft.getInstance().screen.children().stream()
                .noneMatch(c -> ((AbstractWidget) c).getMessage().getString().equals("Unassign Plot")));
    }

    /**
     * The colony owns (0,0) to (2,0). Only the first two chunks are loaded, so (2,0) is the one
     * edge chunk that cannot be built at once.
     */
    @Test
    void autoBordersChargeDiamondsBuildLoadedEdgesAndQueueTheRest() {
        TestHost host = new TestHost();
        ServerPlayer alice = colonyLeaderWithClient(host, 0, 0, 2, 0);
        Faction north = FactionManager.get(host.server).getFactionByPlayer(alice.getUUID());
        ServerLevel level = host.server.overworld();
        level.loadChunk(0, 0);
        level.loadChunk(1, 0);
        alice.getInventory().add(new ItemStack(Items.DIAMOND, 5));
        openLandTab(host);

        // Loaded edges: 78 columns of two wall blocks and a top, 234 blocks at 20 a diamond, plus
        // one diamond for the unloaded edge chunk (2, 0).
        press("gui.factionfriction.button.generate_borders");
        // 234 / 20 rounds up to 12, and the extra one gives the 13 asked for. With only 5 diamonds
        // the run is refused and builds nothing, so (0, 64, 0) stays air.
        assertEquals(TestHost.text("msg.factionfriction.auto_border.need_diamonds", 13), last(alice));
        assertEquals(Blocks.AIR, block(level, 0, 64, 0));
        alice.getInventory().add(new ItemStack(Items.DIAMOND, 64));
        press("gui.factionfriction.button.generate_borders");
        assertEquals(TestHost.text("msg.factionfriction.auto_border.success_with_scheduled", 13, 1), last(alice));
        // 5 + 64 diamonds were added, and 13 are taken once the run succeeds.
        assertEquals(69 - 13, diamonds(alice));
        // The wall is two stone-brick blocks from y 64 with iron bars on top. (17, 65, 15) lies on
        // the rim of chunk (1, 0), while the middle of chunk (0, 0) stays air.
        assertEquals(List.of(Blocks.STONE_BRICKS, Blocks.STONE_BRICKS, Blocks.IRON_BARS, Blocks.AIR),
                List.of(block(level, 0, 64, 0), block(level, 17, 65, 15), block(level, 0, 66, 8), block(level, 8, 64, 8)));
        assertEquals(Set.of(chunk(2, 0)), north.getPendingBorderChunks());

        // Loading (2, 0) and running one tick builds its queued edge at x 47 and empties the
        // pending set.
        level.loadChunk(2, 0);
        host.tick(1);
        assertEquals(Blocks.STONE_BRICKS, block(level, 47, 64, 8));
        assertTrue(north.getPendingBorderChunks().isEmpty());

        // The cooldown refuses a second run without charging.
        level.setBlock(new BlockPos(0, 64, 0), Blocks.AIR.defaultBlockState(), 2);
        // The block removed just before stays air and the diamond count is unchanged, so the
        // refused run neither built nor charged.
        press("gui.factionfriction.button.generate_borders");
        assertEquals(56, diamonds(alice));
        assertEquals(Blocks.AIR, block(level, 0, 64, 0));

        // After the cooldown the walls already built are not built again on top.
        north.setLastBorderTime(0);
        // Setting the last border time to 0 ends the cooldown. Although (0, 64, 0) is still air,
        // the run reports already generated and charges nothing.
        press("gui.factionfriction.button.generate_borders");
        assertEquals(TestHost.text("msg.factionfriction.auto_border.already_generated"), last(alice));
        assertEquals(56, diamonds(alice));
    }

    @Test
    void enteringLandShowsTerritoryPlotAndWildernessOnTheActionBar() {
        // No client here: the action-bar texts are read from Alice's received messages. Standing
        // in (5,0) and ticking first sets her starting chunk, and clearing the messages drops
        // everything from setup.
        TestHost host = new TestHost();
        ServerPlayer alice = host.join("Alice");
        ServerPlayer bob = host.join("Bob");
        Faction north = faction(host, alice, "North", "NOR");
        Faction south = faction(host, bob, "South", "SOU");
        FactionManager manager = FactionManager.get(host.server);
        manager.claimChunk(alice, north, new ChunkPos(0, 0));
        manager.claimChunk(alice, north, new ChunkPos(1, 0));
        manager.claimChunk(bob, south, new ChunkPos(3, 0));
        north.getChunkPlots().put(chunk(1, 0), alice.getUUID());

        standIn(alice, 5, 0);
        host.tick(1);
        alice.getReceivedMessages().clear();
        // Seven steps give six messages. Going from 1 back to 0 repeats the plain territory text
        // because the plot changes, and the step from 4 to 5 stays in wilderness, so it sends
        // nothing.
        for (int x : new int[] {0, 1, 0, 2, 3, 4, 5}) {
            standIn(alice, x, 0);
            host.tick(1);
        }
        assertEquals(List.of(TestHost.text("msg.factionfriction.chunk_enter.entering_territory", "North"),
                TestHost.text("msg.factionfriction.chunk_enter.entering_territory_with_plot", "North", "Alice"),
                TestHost.text("msg.factionfriction.chunk_enter.entering_territory", "North"),
                TestHost.text("msg.factionfriction.chunk_enter.entering_wilderness"),
                TestHost.text("msg.factionfriction.chunk_enter.entering_territory", "South"),
                TestHost.text("msg.factionfriction.chunk_enter.entering_wilderness")),
                alice.getReceivedMessages().stream().map(c -> c.getString()).toList());
    }

    @Test
    void batchClaimsSentAsTheWorldMapMenuSendsThem() {
        // South owns (2, 1), which lies inside the first rectangle, so that batch skips one chunk.
        TestHost host = new TestHost();
        ServerPlayer alice = host.joinWithClient("Alice");
        ServerPlayer bob = host.join("Bob");
        Faction north = faction(host, alice, "North", "NOR");
        Faction south = faction(host, bob, "South", "SOU");
        FactionManager.get(host.server).claimChunk(bob, south, new ChunkPos(2, 1));

        // The rectangle (0,0) to (2,1) holds six chunks. Five are claimed and South's (2,1) is
        // skipped; the summary and then the single refusal are the last two notifications.
        sendBatch(0, 0, 2, 1, true);
        assertEquals(Set.of(chunk(0, 0), chunk(1, 0), chunk(2, 0), chunk(0, 1), chunk(1, 1)), north.getClaimedChunks());
        List<String> notes = TestHost.notifications(alice);
        assertEquals(List.of("Claimed 5 chunks; skipped 1.", TestHost.text("msg.factionfriction.claim.already_claimed_by", "South")),
                notes.subList(notes.size() - 2, notes.size()));

        // Unclaiming (0,0) to (1,1) removes four of North's chunks and leaves (2,0) and South's
        // chunk in place.
        sendBatch(0, 0, 1, 1, false);
        assertEquals(Set.of(chunk(2, 0)), north.getClaimedChunks());
        assertEquals("Unclaimed 4 chunks.", last(alice));
        assertEquals(Set.of(chunk(2, 1)), south.getClaimedChunks());

        // Adjacent claims grow outward over several passes, whatever order the selection is in.
        try {
            // Alice stands at (8, 0), outside the selection. All four chunks from (3,0) to (6,0)
            // get claimed even though only (3,0) borders North's existing chunk (2,0).
            FFConfig.REQUIRE_ADJACENT_CLAIMS.set(true);
            standIn(alice, 8, 0);
            sendBatch(3, 0, 6, 0, true);
            assertEquals("Claimed 4 chunks.", last(alice));
        } finally {
            FFConfig.REQUIRE_ADJACENT_CLAIMS.set(FFConfig.REQUIRE_ADJACENT_CLAIMS.getDefault());
        }
        // The war flag refuses the one-chunk batch, and the count stays at 5: (2,0) plus (3,0)
        // through (6,0).
        north.getWarData().isWarActive = true;
        sendBatch(7, 0, 7, 0, true);
        assertEquals("Claims cannot change during a war or raid.", last(alice));
        assertEquals(5, north.getClaimCount());
    }

    // ── helpers ─────────────────────────────────────────────────────────────────────────────────

    private static Faction faction(TestHost host, ServerPlayer leader, String name, String slug) {
        // The command runs with no player as source, and the new faction is then found through the
        // leader.
        host.command(null, "/ffadmin createfaction \"" + name + "\" " + slug + " 3366ff " + leader.getGameProfile().getName());
        return FactionManager.get(host.server).getFactionByPlayer(leader.getUUID());
    }

    /** Alice's Colony faction holding the rectangle of chunks; she logs in with the client afterwards. */
    private static ServerPlayer colonyLeaderWithClient(TestHost host, int x1, int z1, int x2, int z2) {
        ServerPlayer alice = host.join("Alice");
        Faction north = faction(host, alice, "North", "NOR");
        north.setTier(FactionTier.COLONY);
        // ChunkRectangleSelection.chunks yields packed chunk longs for the rectangle, and each one
        // is unpacked with new ChunkPos(long) and claimed through the manager.
        for (long chunk : ChunkRectangleSelection.chunks(x1, z1, x2, z2)) {
            FactionManager.get(host.server).claimChunk(alice, north, new ChunkPos(chunk));
        }
        // The claims are made before Alice logs in with the client, so the client-side Alice
        // starts with the colony and its land already in place.
        host.server.getPlayerList().remove(alice);
        return host.joinWithClient("Alice");
    }

    private static ServerPlayer member(TestHost host, Faction faction, String name) {
        ServerPlayer player = host.join(name);
        // The rank comes from addMember; giveChunkTo later expects MEMBER in the row label.
        FactionManager.get(host.server).addMember(player.getUUID(), faction.getId());
        return player;
    }

    private static void openLandTab(TestHost host) {
        // Clearing the screen first means K always starts from no screen, whatever screen a
        // previous step left open.
        Minecraft.getInstance().setScreen(null);
        Minecraft.getInstance().pressKey(InputConstants.KEY_K);
        host.tick(1);
        press("gui.factionfriction.sidebar.land");
    }

    /** Opens the Land tab's give-chunk list, searches the member and presses their row. */
    private static void giveChunkTo(String name) {
        press("Give Chunk to Member");
        ((EditBox) TestHost.widget(Minecraft.getInstance().screen, TestHost.text("gui.factionfriction.label.search"))).setValue(name);
        // The row label is the translated give_chunk_to text with the name and MEMBER filled in,
        // so it matches only a member of that rank.
        press(TestHost.text("gui.factionfriction.button.give_chunk_to", name, "MEMBER"));
    }

    private static void sendBatch(int x1, int z1, int x2, int z2, boolean claim) {
        // The dimension id comes from the client player's level, so the batch targets whatever
        // dimension the client is in.
        String dimension = Minecraft.getInstance().player.level().dimension().location().toString();
        FFNetwork.sendToServer(new PacketBatchClaims(dimension, ChunkRectangleSelection.chunks(x1, z1, x2, z2), claim));
    }

    private static void standIn(ServerPlayer player, int chunkX, int chunkZ) {
        // Always moves to the overworld, whatever dimension the player is in, at the block centre
        // of the chunk at y 64: chunk (1, 0) becomes x 24, z 8.
        player.teleportTo(player.getServer().overworld(), chunkX * 16 + 8, 64, chunkZ * 16 + 8, 0, 0);
    }

    /**
     * Clicks a cell of the open 17x17 map relative to its centre; in the 480x270 window both map
     * screens put the grid at (138, 6) with 12-pixel cells.
     */
    private static void clickCell(int relX, int relZ) {
        // Cell relX is column relX + 8 of the grid, and the + 6 aims at the middle of a 12-pixel
        // cell. For relX 0, x is 138 + 96 + 6 = 240; for relZ 0, y is 6 + 96 + 6 = 108.
        Minecraft.getInstance().screen.mouseClicked(138 + (relX + 8) * 12 + 6, 6 + (relZ + 8) * 12 + 6, 0);
    }

    private static void press(String key) {
        // Callers pass translation keys as well as plain labels such as "East"; either one is run
        // through TestHost.text before matching.
        String text = TestHost.text(key);
        // The first widget whose message matches is pressed, and the cast requires it to be a
        // Button. If nothing matches, the test fails with the label in the message.
        for (var child : Minecraft.getInstance().screen.children()) {
            if (child instanceof AbstractWidget widget && widget.getMessage().getString().equals(text)) {
                ((Button) widget).onPress();
                return;
            }
        }
        throw new AssertionError("No widget '" + text + "'");
    }

    private static List<String> drawn() {
        // Renders one frame and returns the text drawn in it. Tests use it to read refusals that a
        // screen shows instead of sending them as messages.
        return Minecraft.getInstance().renderFrame(0, 0).getDrawnText();
    }

    private static String last(ServerPlayer player) {
        // Throws an index error when the player has no notifications.
        List<String> notes = TestHost.notifications(player);
        return notes.get(notes.size() - 1);
    }

    private static long chunk(int x, int z) {
        // Uses the same packed long the faction's chunk sets and plot maps are keyed by, so
        // expected sets compare directly.
        return ChunkPos.asLong(x, z);
    }

    private static Block block(ServerLevel level, int x, int y, int z) {
        return level.getBlockState(new BlockPos(x, y, z)).getBlock();
    }

    private static int diamonds(ServerPlayer player) {
        // Sums every slot, since diamonds added as separate stacks may sit in more than one slot.
        int count = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).is(Items.DIAMOND)) count += player.getInventory().getItem(i).getCount();
        }
        return count;
    }
}
