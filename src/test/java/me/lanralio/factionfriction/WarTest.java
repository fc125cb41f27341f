/*
 * Drives the faction war features end to end the way players do: each test builds factions and
 * claims directly through FactionManager, joins players, then presses buttons and fills edit boxes
 * by their visible labels. Results are checked on the server's war data, on notification texts
 * each player received, on client-side data and on text the HUD draws. Time passes only through
 * host.tick, so every timer the tests depend on is set small through config and restored after the
 * test. The client acts as one player at a time; reconnect switches it to another before that
 * player's screens are used.
 */
package me.lanralio.factionfriction;

import static me.lanralio.factionfriction.TestHost.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.mojang.blaze3d.platform.InputConstants;

import me.lanralio.factionfriction.client.ClientAttackGlowData;
import me.lanralio.factionfriction.client.ClientWarHudData;
import me.lanralio.factionfriction.client.screen.MainFactionScreen;
import me.lanralio.factionfriction.client.screen.OperationMapScreen;
import me.lanralio.factionfriction.client.ui.FFScreen;
import me.lanralio.factionfriction.config.FFConfig;
import me.lanralio.factionfriction.data.ClientFactionData;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.faction.FactionGovernment;
import me.lanralio.factionfriction.faction.FactionRank;
import me.lanralio.factionfriction.faction.FactionTier;
import me.lanralio.factionfriction.faction.OperationAttack;
import me.lanralio.factionfriction.faction.OperationData;
import me.lanralio.factionfriction.network.FFNetwork;
import me.lanralio.factionfriction.network.PacketRespondDiplomacy;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WarTest {
    /**
     * The one client instance; which player it acts as is set by joinWithClient or reconnect.
     */
    private final Minecraft mc = Minecraft.getInstance();
    /**
     * Every config value a test changed through config, so restoreConfig can put each back to its
     * default even when the test fails part way.
     */
    private final List<ModConfigSpec.ConfigValue<?>> configured = new ArrayList<>();
    private TestHost host;
    private FactionManager manager;

    @BeforeEach
    void boot() {
        // A new host per test means a new server, so the manager fetched next starts with no
        // factions.
        host = new TestHost();
        manager = FactionManager.get(host.server);
    }

    @AfterEach
    void restoreConfig() {
        // Resetting a value that was changed twice just sets its default twice, so duplicates in
        // the list do no harm.
        for (ModConfigSpec.ConfigValue<?> value : configured) reset(value);
    }

    @Test
    void justifiedWarStartsAfterTheTimer() {
        // Zero minutes of justification lets the start button work straight after the
        // justification begins, with no ticks in between.
        config(FFConfig.WAR_JUSTIFY_MINUTES, 0);
        Faction north = faction("North", FactionTier.COLONY, FactionGovernment.HIERARCHICAL, "Alice");
        Faction south = faction("South", FactionTier.COLONY, FactionGovernment.HIERARCHICAL, "Bob");
        ServerPlayer bob = host.join("Bob");
        ServerPlayer alice = host.joinWithClient("Alice");

        openWarTab();
        press("Justify a War");
        type("Faction to justify against", "Nowhere");
        press("Begin War Justification");
        // An unknown faction name is refused and the name is echoed back in the notification.
        assertEquals(text("msg.factionfriction.justify_war.enemy_not_found", "Nowhere"), lastNotification(alice));
        type("Faction to justify against", "South");
        press("Reason: Border Dispute");
        press("Begin War Justification");
        // Beginning a justification marks both factions, not only the one that started it.
        assertTrue(north.getWarData().isJustifying && south.getWarData().isJustifying);
        assertEquals("Retaliation", north.getWarData().justificationReason);
        // The defender's alert names the justifying faction and carries the configured delay, here
        // 0.
        assertEquals(text("msg.factionfriction.justify_war.enemy_alert_delayed", "North", 0), lastNotification(bob));

        // The start button's label names the enemy faction, so it only appears once a
        // justification against South exists.
        press("Start War Against South");
        assertTrue(north.getWarData().isWarActive && south.getWarData().isWarActive);
        // The client-side conflict type is read without ticking, so it must already be updated
        // when the war starts.
        assertEquals("WAR", ClientFactionData.getConflictType());
    }

    @Test
    void operatorApprovesAndRejectsFromTheAdminTab() {
        // With admin approval on, a justification waits for an operator instead of starting at
        // once.
        config(FFConfig.ADMIN_APPROVED_JUSTIFICATIONS, true);
        Faction north = faction("North", FactionTier.COLONY, FactionGovernment.HIERARCHICAL, "Alice");
        Faction south = faction("South", FactionTier.COLONY, FactionGovernment.HIERARCHICAL, "Bob");
        Faction east = faction("East", FactionTier.COUNTRY, FactionGovernment.HIERARCHICAL, "Carol");
        Faction west = faction("West", FactionTier.COLONY, FactionGovernment.HIERARCHICAL, "Erin");
        ServerPlayer alice = host.joinWithClient("Alice");
        openWarTab();
        press("Justify a War");
        type("Faction to justify against", "South");
        // A reason as short as "short" is refused with reason_too_short; the longer one that
        // follows is accepted.
        type("War reason", "short");
        press("Submit Justification for Admin Review");
        assertEquals(text("msg.factionfriction.justify_war.reason_too_short"), lastNotification(alice));
        type("War reason", "They burned our border forts");
        press("Submit Justification for Admin Review");
        assertTrue(north.getWarData().awaitingAdminApproval);

        // Carol leads East, a COUNTRY-tier faction, and files a second request so the admin list
        // has two rows.
        reconnect(host.join("Carol"));
        openWarTab();
        press("Justify a War");
        type("Faction to justify against", "West");
        type("War reason", "Treaty broken twice now");
        press("Submit Justification for Admin Review");

        ServerPlayer dave = host.join("Dave");
        // Dave belongs to no faction and gets permission level 3 before reconnecting, so the
        // client acts as him with that level when he opens the Admin tab.
        dave.setPermissionLevel(3);
        reconnect(dave);
        open();
        press("Admin");
        // The order of the two rows is not fixed by the test, so the first row shown decides which
        // faction the Approve press applies to; Reject is then expected to act on the other.
        String first = firstOf(List.of("North -> South | They burned our border forts", "East -> West | Treaty broken twice now"));
        Faction approved = first.startsWith("North") ? north : east;
        Faction rejected = approved == north ? east : north;
        press("Approve");
        assertTrue(approved.getWarData().isJustifying && !approved.getWarData().awaitingAdminApproval);
        press("Reject");
        assertNull(rejected.getWarData().enemyFactionId);
        // Only checks that the refresh button is still on the screen after both requests are
        // handled; widget throws if it is missing.
        TestHost.widget(mc.screen, "Refresh war requests");

        // Stopping the rejected faction's war is expected to answer not_in_war, since rejecting
        // cleared its enemy.
        host.command(dave, "/ffadmin stats \"" + approved.getName() + "\"");
        host.command(dave, "/ffadmin history \"" + approved.getName() + "\"");
        host.command(dave, "/ffadmin stopwar \"" + approved.getName() + "\"");
        host.command(dave, "/ffadmin stopwar \"" + rejected.getName() + "\"");
        List<String> said = dave.getReceivedMessages().stream().map(Component::getString).toList();
        Faction enemy = approved == north ? south : west;
        // containsAll ignores order and any other lines Dave received, and the supplier prints
        // every line he got when the check fails.
        assertTrue(said.containsAll(List.of(text("cmd.factionfriction.war_status_justifying", enemy.getName()),
                text("cmd.factionfriction.history_kills", 0),
                text("cmd.factionfriction.force_stopped_war", approved.getName(), enemy.getName()),
                text("cmd.factionfriction.not_in_war", rejected.getName()))), said::toString);
        assertNull(approved.getWarData().enemyFactionId);
        assertNull(enemy.getWarData().enemyFactionId);
    }

    @Test
    void dictatorshipTeamRaidsOneBorderChunkUntilTheTimerEnds() {
        // One second of preparation and a one-minute raid keep the timers short enough to tick
        // through.
        config(FFConfig.TEAM_RAID_PREP_TIME_SECONDS, 1);
        config(FFConfig.RAID_DURATION_MINUTES, 1);
        Faction north = faction("North", FactionTier.TEAM, FactionGovernment.DICTATORSHIP, "Alice");
        Faction south = faction("South", FactionTier.COLONY, FactionGovernment.HIERARCHICAL, "Bob");
        // South holds two neighbouring chunks, so the one-chunk limit of the raid can be tested by
        // clicking both.
        claim(south, 2, 0);
        claim(south, 3, 0);
        host.join("Bob");
        ServerPlayer alice = host.joinWithClient("Alice");

        openWarTab();
        type("Faction to raid", "Nowhere");
        press("Declare Raid Conflict");
        assertEquals(text("msg.factionfriction.start_raid.faction_not_found", "Nowhere"), lastNotification(alice));
        type("Faction to raid", "South");
        press("Declare Raid Conflict");
        // Declaring a raid marks both factions, as a justification does.
        assertTrue(north.getWarData().isRaidActive && south.getWarData().isRaidActive);

        press("Choose One Border Chunk to Raid");
        clickChunk(2, 0);
        clickChunk(3, 0);
        // Clicking a second chunk leaves the count at one of one, so only one border chunk is ever
        // targeted.
        assertTrue(drawn().contains("Targets: 1/1"));
        press("Start Raid on Selected Chunk");
        OperationData raid = north.getWarData().activeOperation;
        assertTrue(raid.raid);
        assertEquals(OperationData.State.PREPARING, raid.state);
        // 40 ticks are two seconds, past the one second of preparation.
        host.tick(40);
        assertEquals(OperationData.State.ACTIVE, raid.state);
        // 1200 ticks are 60 seconds, the one configured raid minute; after it the raid ends, both
        // raid flags drop and a raid cooldown is set in the future.
        host.tick(20 * 60);
        assertNull(north.getWarData().activeOperation);
        assertFalse(north.getWarData().isRaidActive || south.getWarData().isRaidActive);
        assertTrue(north.getWarData().raidCooldownEnd > System.currentTimeMillis());
        assertEquals(text("msg.factionfriction.operation.raid_ended", "South"), lastNotification(alice));
    }

    @Test
    void operationIsDraftedSupportedLaunchedAndAborted() {
        // 30 seconds of preparation keep the operation in PREPARING for the whole test, since it
        // only ticks 40 times after launch.
        config(FFConfig.ATTACK_PREP_TIME_SECONDS, 30);
        config(FFConfig.OPERATION_ABORT_SECONDS, 1);
        Faction north = faction("North", FactionTier.COLONY, FactionGovernment.HIERARCHICAL, "Alice", "Mike");
        Faction south = faction("South", FactionTier.COLONY, FactionGovernment.HIERARCHICAL, "Bob");
        Faction east = faction("East", FactionTier.COLONY, FactionGovernment.HIERARCHICAL, "Carol");
        Faction west = faction("West", FactionTier.COLONY, FactionGovernment.HIERARCHICAL, "Erin");
        war(north, south);
        // A second war between East and West gives Carol's faction a war of its own when she asks
        // to support North.
        war(east, west);
        claim(south, 2, 0);
        claim(south, 2, 1);
        host.join("Bob");
        ServerPlayer carol = host.join("Carol");
        ServerPlayer alice = host.joinWithClient("Alice");

        openWarTab();
        press("Operations");
        press("Plan a New Operation");
        press("Save Operation Draft");
        // Saving with no claims selected is refused on screen only; the message is drawn, not sent
        // as a notification.
        assertTrue(drawn().contains("Select at least one enemy claim."));
        clickChunk(2, 0);
        clickChunk(2, 1);
        press("Save Operation Draft");
        OperationData draft = north.getWarData().draftOperation;
        // Two selected claims split the allocation evenly, 100 divided by 2 giving 50 each.
        assertEquals(List.of(50, 50), draft.attacks.stream().map(a -> a.allocationPercent).toList());

        // Carol's request arrives while North only has a draft, so it is kept on the draft as
        // pending.
        askToSupport(carol);
        assertTrue(draft.pendingSupportFactions.contains(east.getId()));
        reconnect(alice);
        openWarTab();
        press("Operations");
        press("Launch Saved Operation Draft");
        OperationData operation = north.getWarData().activeOperation;
        assertEquals(OperationData.State.PREPARING, operation.state);
        // Support requests are answered by typing the requesting faction's name, here East, before
        // pressing the response button.
        type("Faction requesting to join", "East");
        press("Reject Support Request");
        assertEquals(text("msg.factionfriction.operation.support_rejected", operation.name), lastNotification(carol));

        askToSupport(carol);
        reconnect(alice);
        openWarTab();
        press("View Ongoing Operation");
        type("Faction requesting to join", "East");
        press("Approve Support Request");
        assertTrue(operation.approvedSupportFactions.contains(east.getId()));
        // Approval both lists East and gives Carol, its leader, an assignment in the operation.
        assertTrue(operation.supporterAssignments.containsKey(id("Carol")));

        // The label reads 60s while the configured abort time is one second; the state change is
        // what is checked.
        press("Abort Operation Preparation (60s)");
        assertEquals(OperationData.State.ABORTING, operation.state);
        // Two seconds pass the one-second abort, so the operation is gone while the war it
        // belonged to remains.
        host.tick(40);
        assertNull(north.getWarData().activeOperation);
        assertTrue(north.getWarData().isWarActive);
        launchAgainst(2, 0);
        // Relaunching right after an abort is refused with the cooldown message and the value
        // shown.
        assertEquals(text("msg.factionfriction.operation.cooldown", 1439L), lastNotification(alice));
    }

    @Test
    void operationCapturesTheBreachedChunkAndLosesTheUndefendedOne() {
        config(FFConfig.ATTACK_PREP_TIME_SECONDS, 0);
        // Two broken blocks breach a target, capture takes 10 seconds and an attack with no
        // attacker present ends as defended after 12.
        config(FFConfig.ATTACK_BLOCKS_REQUIRED, 2);
        config(FFConfig.ATTACK_CAPTURE_TIME_SECONDS, 10);
        config(FFConfig.ATTACK_DEFENSE_TIME_SECONDS, 12);
        Faction north = faction("North", FactionTier.COLONY, FactionGovernment.HIERARCHICAL, "Alice", "Mike");
        Faction south = faction("South", FactionTier.COLONY, FactionGovernment.HIERARCHICAL, "Bob");
        war(north, south);
        claim(south, 2, 0);
        claim(south, 2, 1);
        ServerPlayer bob = host.join("Bob");
        ServerPlayer mike = host.join("Mike");
        ServerPlayer alice = host.joinWithClient("Alice");

        openWarTab();
        press("Operations");
        press("Plan a New Operation");
        clickChunk(2, 0);
        clickChunk(2, 1);
        press("Launch Operation");
        OperationData operation = north.getWarData().activeOperation;
        // With zero seconds of preparation, one second of ticks is enough to reach ACTIVE.
        host.tick(20);
        assertEquals(OperationData.State.ACTIVE, operation.state);

        long target = ChunkPos.asLong(2, 0);
        // Assignments map each attacker to a chunk key, so whoever holds chunk (2,0) is chosen;
        // block x 40 and z 8 lie in chunk (2,0) because 40 / 16 = 2 and 8 / 16 = 0.
        ServerPlayer breacher = operation.attackerAssignments.get(id("Alice")) == target ? alice : mike;
        breacher.teleportTo(host.server.overworld(), 40, 64, 8, 0, 0);
        // Three blocks, at y 64 to 66, are placed and broken, one tick apart, yet the count is
        // expected to stop at the required two.
        for (int y = 64; y < 67; y++) {
            host.server.overworld().setBlock(new BlockPos(40, y, 8), Blocks.STONE.defaultBlockState(), 3);
            breacher.gameMode.destroyBlock(new BlockPos(40, y, 8));
            host.tick(1);
        }
        assertEquals(2, operation.getAttack(target).blocksBroken);
        assertTrue(TestHost.notifications(breacher).contains(text("msg.factionfriction.warblock.breach")));

        // Bob at x 36 stands in chunk (2,0) too, and with him there 40 ticks pass while the
        // capture timer stays at its full 10 seconds.
        bob.teleportTo(host.server.overworld(), 36, 64, 8, 0, 0);
        host.tick(40);
        assertEquals(10, operation.getAttack(target).captureTimeRemaining);
        // A kill by an attacker on a defender counts toward North's war kills.
        bob.die(new DamageSource(DamageTypes.PLAYER_ATTACK, breacher, breacher));
        assertEquals(1, north.getWarData().kills);
        // Moving Bob to chunk (0,0) leaves the target undefended, so the next 12 seconds finish
        // the 10-second capture and also the 12-second defense time on chunk (2,1), which no
        // attacker visited.
        bob.teleportTo(host.server.overworld(), 0, 64, 0, 0, 0);
        host.tick(20 * 12);
        // A capture moves the chunk in both the manager's owner map and the faction's own claim
        // list.
        assertEquals(north.getId(), manager.getChunkOwnerMap().get(target));
        assertTrue(north.getClaimedChunks().contains(target));
        assertNull(north.getWarData().activeOperation);
        assertEquals(OperationAttack.State.DEFENDED, operation.getAttack(ChunkPos.asLong(2, 1)).state);
        // The end notification carries the operation name and the two 1s of this outcome.
        assertEquals(text("msg.factionfriction.operation.ended", operation.name, 1, 1), lastNotification(alice));
    }

    @Test
    void warHudAndGlowFollowTheOperation() {
        // Two seconds of preparation let the HUD be seen in the prep phase after one second and in
        // the attack phase after three.
        config(FFConfig.ATTACK_PREP_TIME_SECONDS, 2);
        Faction north = faction("North", FactionTier.COLONY, FactionGovernment.HIERARCHICAL, "Alice", "Mike");
        Faction south = faction("South", FactionTier.COLONY, FactionGovernment.HIERARCHICAL, "Bob");
        war(north, south);
        claim(south, 2, 0);
        host.join("Bob");
        host.join("Mike");
        host.joinWithClient("Alice");
        host.tick(20);

        launchAgainst(2, 0);
        host.tick(20);
        // One second after launch, 2 - 1 leaves 0:01 of preparation on the HUD.
        assertTrue(drawn().contains("PREP PHASE: 0:01"), drawn()::toString);
        host.tick(40);
        // After three seconds, two of them preparation, the attack has run one second, so its
        // count shows 1:59.
        assertTrue(drawn().contains("ATTACK FAILING: 1:59"), drawn()::toString);
        // The client marks Mike, a fellow North member, as an ally and tracks Bob, the defender,
        // without marking him as an ally.
        assertTrue(ClientAttackGlowData.isAlly(id("Mike")) && ClientAttackGlowData.isTracked(id("Bob")));
        assertFalse(ClientAttackGlowData.isAlly(id("Bob")));

        openWarTab();
        press("View Ongoing Operation");
        press("Surrender This Operation");
        // Surrendering the operation clears the HUD and stops tracking Bob without any ticks.
        assertFalse(ClientWarHudData.isActive);
        assertFalse(ClientAttackGlowData.isTracked(id("Bob")));
    }

    @Test
    void rallyPointIsCalledAndExpires() {
        Faction north = faction("North", FactionTier.COLONY, FactionGovernment.HIERARCHICAL, "Alice", "Mike");
        ServerPlayer mike = host.join("Mike");
        ServerPlayer alice = host.joinWithClient("Alice");

        openWarTab();
        callRally("0");
        // A zero-minute rally is refused before anything is stored.
        assertEquals(text("msg.factionfriction.rally.duration_must_be_positive"), lastNotification(alice));
        callRally("5");
        assertEquals(List.of(100, 70, -40), List.of(north.getRallyX(), north.getRallyY(), north.getRallyZ()));
        // Every online member of the faction is notified with the faction name and the three
        // coordinates.
        assertTrue(TestHost.notifications(mike).contains(text("msg.factionfriction.rally.called", "North", 100, 70, -40)));

        // Five minutes later.
        north.setRally(100, 70, -40, "Hold the bridge", System.currentTimeMillis() - 1);
        host.tick(20);
        assertEquals(0, north.getRallyExpireTime());
        assertEquals("", north.getRallyReason());
    }

    @Test
    void surrenderCountsDownOnTheHudAndEndsTheWar() {
        // A two-second delay gives one second to read the HUD countdown before the surrender
        // lands.
        config(FFConfig.SURRENDER_DELAY_SECONDS, 2);
        Faction north = faction("North", FactionTier.COLONY, FactionGovernment.HIERARCHICAL, "Alice");
        Faction south = faction("South", FactionTier.COLONY, FactionGovernment.HIERARCHICAL, "Bob");
        war(north, south);
        ServerPlayer bob = host.join("Bob");
        ServerPlayer alice = host.joinWithClient("Alice");
        host.tick(20);

        openWarTab();
        press("Surrender War");
        assertTrue(north.getWarData().isSurrendering);
        host.tick(20);
        // One second into the two-second delay, the HUD shows 0:01 left.
        assertTrue(drawn().contains("SURRENDERING: 0:01"), drawn()::toString);
        // The second second ends the war for both sides and each side is told its own outcome.
        host.tick(20);
        assertNull(north.getWarData().enemyFactionId);
        assertNull(south.getWarData().enemyFactionId);
        assertFalse(ClientWarHudData.isActive);
        assertEquals(text("msg.factionfriction.wartick.surrendered_enemy_won", "North"), lastNotification(bob));
        assertEquals(text("msg.factionfriction.wartick.surrendered_self", "South"), lastNotification(alice));
    }

    @Test
    void alliancesPeaceAndMessagesGoThroughTheInbox() {
        Faction north = faction("North", FactionTier.TEAM, FactionGovernment.HIERARCHICAL, "Alice");
        Faction south = faction("South", FactionTier.COLONY, FactionGovernment.HIERARCHICAL, "Bob");
        Faction east = faction("East", FactionTier.COLONY, FactionGovernment.HIERARCHICAL, "Carol");
        war(north, east);
        // Both raid flags are set by hand, so the war tab offers the raid peace request to North.
        north.getWarData().isRaidActive = east.getWarData().isRaidActive = true;
        ServerPlayer bob = host.join("Bob");
        ServerPlayer carol = host.join("Carol");
        ServerPlayer alice = host.joinWithClient("Alice");

        openWarTab();
        press(text("gui.factionfriction.button.manage_alliances"));
        // The alliance and message forms label their faction box with the faction tab's own
        // translation.
        type(text("gui.factionfriction.tab.faction"), "Nowhere");
        press(text("gui.factionfriction.button.propose_alliance"));
        assertEquals(text("msg.factionfriction.alliance.invalid_faction"), lastNotification(alice));
        type(text("gui.factionfriction.tab.faction"), "South");
        press(text("gui.factionfriction.button.propose_alliance"));
        press(text("gui.factionfriction.button.back"));
        press("Request an End to the Raid");
        // Requesting an end to the raid reaches the other side of the war, East, as an incoming
        // peace request.
        assertTrue(east.getWarData().incomingPeaceRequest);

        reconnect(bob);
        openDiplomacy();
        // Bob's inbox holds North's alliance proposal, and accepting it makes the alliance on both
        // sides.
        press(text("gui.factionfriction.button.accept"));
        assertTrue(north.getAllies().contains(south.getId()) && south.getAllies().contains(north.getId()));
        press(text("gui.factionfriction.button.send_message"));
        type(text("gui.factionfriction.tab.faction"), "East");
        type(text("gui.factionfriction.label.msg"), "Meet at dawn");
        press(text("gui.factionfriction.button.send"));
        assertEquals(text("msg.factionfriction.diplomacy.received", "South"), lastNotification(carol));

        reconnect(carol);
        openDiplomacy();
        // Carol's inbox lists the raid peace request from North, then Bob's message, whose
        // faction, sender and text are split by the unit separator control character.
        assertEquals(List.of("RAID_PEACE:North", "MESSAGE:South\u001FBob\u001FMeet at dawn"), ClientFactionData.getDiplomacyRequests());
        // The first dismiss button is expected to remove the message and leave the peace request.
        press(text("gui.factionfriction.button.dismiss"));
        assertEquals(List.of("RAID_PEACE:North"), ClientFactionData.getDiplomacyRequests());
        // A raid peace answer naming South, which never asked for peace, leaves the war between
        // North and East as it was.
        FFNetwork.sendToServer(new PacketRespondDiplomacy("RAID_PEACE", "South", true));
        assertEquals(north.getId(), east.getWarData().enemyFactionId);
        // Accepting the real request from North ends the war on both sides and empties East's
        // messages and the client's list.
        press(text("gui.factionfriction.button.accept"));
        assertNull(north.getWarData().enemyFactionId);
        assertNull(east.getWarData().enemyFactionId);
        assertTrue(east.getIncomingMessages().isEmpty() && ClientFactionData.getDiplomacyRequests().isEmpty());

        reconnect(alice);
        openWarTab();
        press(text("gui.factionfriction.button.manage_alliances"));
        type(text("gui.factionfriction.tab.faction"), "South");
        press(text("gui.factionfriction.button.break_alliance"));
        assertFalse(north.getAllies().contains(south.getId()) || south.getAllies().contains(north.getId()));
        // Breaking the alliance also starts a cooldown against re-allying with South.
        assertTrue(north.getAllianceBreakCooldownEnd(south.getId()) > System.currentTimeMillis());
    }

    @Test
    void capitalMustBeALoneFrontlineTargetAndItsCaptureTakesEverything() {
        config(FFConfig.ATTACK_PREP_TIME_SECONDS, 0);
        config(FFConfig.ATTACK_BLOCKS_REQUIRED, 1);
        config(FFConfig.ATTACK_CAPTURE_TIME_SECONDS, 10);
        Faction north = faction("North", FactionTier.COLONY, FactionGovernment.HIERARCHICAL, "Alice");
        Faction south = faction("South", FactionTier.COLONY, FactionGovernment.HIERARCHICAL, "Bob");
        war(north, south);
        // North's claim at (1,0) borders South's (2,0), which places the capital on the frontline.
        claim(north, 1, 0);
        claim(south, 2, 0);
        claim(south, 2, 1);
        claim(south, 5, 5);
        // All four capital pieces sit in chunk (2,0) before the capital is formed.
        for (int piece = 1; piece <= 4; piece++) south.setCapitalPiece(piece, 2, 0);
        south.formCapital();
        host.join("Bob");
        ServerPlayer alice = host.joinWithClient("Alice");

        openWarTab();
        press("Operations");
        press("Plan a New Operation");
        clickChunk(2, 0);
        clickChunk(2, 1);
        press("Launch Operation");
        // Targeting the capital together with (2,1) is refused, and no operation is created.
        assertEquals(text("msg.factionfriction.operation.capital_requires_frontline"), lastNotification(alice));
        assertNull(north.getWarData().activeOperation);

        launchAgainst(2, 0);
        host.tick(20);
        alice.teleportTo(host.server.overworld(), 40, 64, 8, 0, 0);
        // One broken block in chunk (2,0) meets the one-block requirement, and ten seconds of
        // ticks finish the capture.
        host.server.overworld().setBlock(new BlockPos(40, 64, 8), Blocks.STONE.defaultBlockState(), 3);
        alice.gameMode.destroyBlock(new BlockPos(40, 64, 8));
        host.tick(20 * 10);
        // Taking the capital removes South entirely and hands North every South claim, including
        // the distant (5,5), and the war ends with it.
        assertNull(manager.getFactionById(south.getId()));
        assertTrue(north.getClaimedChunks().containsAll(List.of(ChunkPos.asLong(2, 1), ChunkPos.asLong(5, 5))));
        assertEquals(text("msg.factionfriction.wartick.capital_captured", "South"), lastNotification(alice));
        assertNull(north.getWarData().enemyFactionId);
    }

    @Test
    void operationNeedsTheDefenderOnlineAtLaunchAndWhenPreparationEnds() {
        config(FFConfig.ATTACK_PREP_TIME_SECONDS, 1);
        Faction north = faction("North", FactionTier.COLONY, FactionGovernment.HIERARCHICAL, "Alice");
        Faction south = faction("South", FactionTier.COLONY, FactionGovernment.HIERARCHICAL, "Bob");
        war(north, south);
        claim(south, 2, 0);
        ServerPlayer alice = host.joinWithClient("Alice");

        launchAgainst(2, 0);
        // With no South member online the launch is refused, the message carrying the value 50.
        assertEquals(text("msg.factionfriction.operation.online_requirement", 50), lastNotification(alice));
        ServerPlayer bob = host.join("Bob");
        launchAgainst(2, 0);
        assertEquals(OperationData.State.PREPARING, north.getWarData().activeOperation.state);
        // Bob logs off during the one second of preparation, so when it ends two seconds later the
        // operation is cancelled for lack of online defenders.
        host.server.getPlayerList().remove(bob);
        host.tick(40);
        assertNull(north.getWarData().activeOperation);
        assertTrue(TestHost.notifications(alice).contains(text("msg.factionfriction.operation.cancelled_online")));
    }

    // ---- helpers ----

    private <T> void config(ModConfigSpec.ConfigValue<T> value, T setting) {
        // Recorded before setting so restoreConfig resets the value even if set throws.
        configured.add(value);
        value.set(setting);
    }

    private static <T> void reset(ModConfigSpec.ConfigValue<T> value) {
        value.set(value.getDefault());
    }

    private static UUID id(String name) {
        // Same name-based UUID as TestHost uses, so ids match players who join later.
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    /** A faction led by its creator, with the other names as military members. */
    private Faction faction(String name, FactionTier tier, FactionGovernment government, String creator, String... military) {
        // The tag is the first three letters upper-cased, North giving NOR; a name shorter than
        // three characters would make substring throw.
        Faction faction = manager.createFaction(id(creator), name, name.substring(0, 3).toUpperCase(), 0x3366FF, government);
        faction.setTier(tier);
        for (String member : military) {
            manager.addMember(id(member), faction.getId());
            // addMember joins the player, and the rank is then overwritten to MILITARY in the
            // members map.
            faction.getMembers().put(id(member), FactionRank.MILITARY);
        }
        return faction;
    }

    private void claim(Faction faction, int x, int z) {
        // Both the faction's claim list and the manager's owner map are set, since the capture
        // test checks each of them separately.
        faction.claimChunk(new ChunkPos(x, z));
        manager.getChunkOwnerMap().put(ChunkPos.asLong(x, z), faction.getId());
    }

    private static void war(Faction a, Faction b) {
        // Both sides point at each other and are marked active, skipping justification entirely.
        a.getWarData().enemyFactionId = b.getId();
        b.getWarData().enemyFactionId = a.getId();
        a.getWarData().isWarActive = true;
        b.getWarData().isWarActive = true;
    }

    /** The player leaves and rejoins with the client logged in as them. */
    private void reconnect(ServerPlayer player) {
        // Leaving first and logging the client in before rejoining makes the rejoin run with the
        // client already as this player.
        host.server.getPlayerList().remove(player);
        mc.login(player);
        host.server.getPlayerList().placeNewPlayer(player);
    }

    private void open() {
        // Any open screen is closed so the K key opens the main faction screen; one tick lets the
        // client handle the key.
        if (mc.screen != null) mc.screen.onClose();
        mc.pressKey(InputConstants.KEY_K);
        host.tick(1);
        assertInstanceOf(MainFactionScreen.class, mc.screen);
    }

    private void openWarTab() {
        open();
        press(text("gui.factionfriction.sidebar.war"));
    }

    /**
     * Launches straight from the map with one target, without saving a draft.
     */
    private void launchAgainst(int chunkX, int chunkZ) {
        openWarTab();
        press("Operations");
        press("Plan a New Operation");
        clickChunk(chunkX, chunkZ);
        press("Launch Operation");
    }

    /**
     * The reconnect makes the client act as the requesting player; the operation asked to join is
     * always North's.
     */
    private void askToSupport(ServerPlayer player) {
        reconnect(player);
        openWarTab();
        press("Operations");
        type("Faction running an operation", "North");
        press("Request to Join Their Operation");
    }

    private void openDiplomacy() {
        open();
        press(text("gui.factionfriction.sidebar.diplomacy"));
    }

    private void callRally(String minutes) {
        press(text("gui.factionfriction.label.call_rally_point"));
        type(text("gui.factionfriction.label.x"), "100");
        type(text("gui.factionfriction.label.y"), "70");
        type(text("gui.factionfriction.label.z"), "-40");
        type(text("gui.factionfriction.label.mins"), minutes);
        type(text("gui.factionfriction.label.reason"), "Hold the bridge");
        press(text("gui.factionfriction.button.call_rally"));
    }

    /** The text the HUD and the open screen draw this frame. */
    private List<String> drawn() {
        // Renders one frame and returns every string drawn in it, HUD and open screen together.
        return mc.renderFrame(0, 0).getDrawnText();
    }

    /**
     * Casting fails if the labelled widget is not a button; onPress runs the button's action as a
     * click would.
     */
    private void press(String label) {
        ((Button) TestHost.widget(mc.screen, label)).onPress();
    }

    /**
     * Sets the text box's value directly, as if the player had typed it.
     */
    private void type(String label, String value) {
        ((EditBox) TestHost.widget(mc.screen, label)).setValue(value);
    }

    /**
     * Child order on the screen decides which of the given rows is first; a row that is not a
     * button is never matched.
     */
    private String firstOf(List<String> rows) {
        for (var child : mc.screen.children()) {
            if (child instanceof Button b && rows.contains(b.getMessage().getString())) return b.getMessage().getString();
        }
        throw new AssertionError("No row of " + rows);
    }

    /** Clicks the chunk's cell on the open operation map, as a player does. */
    private void clickChunk(int chunkX, int chunkZ) {
        // The map screen must be open; assertInstanceOf both checks and casts it.
        OperationMapScreen screen = assertInstanceOf(OperationMapScreen.class, mc.screen);
        try {
            // The grid's private geometry is read by reflection so clicks land on the same cells
            // the screen draws.
            int size = (int) invoke(screen, "gridSize"), x = (int) invoke(screen, "gridStartX"), y = (int) invoke(screen, "gridStartY");
            ChunkPos at = mc.player.chunkPosition();
            // The grid is centred on the player's chunk with an offset of 6 cells; for a player in
            // chunk (0,0), chunk (2,0) is column 8 and row 6, and adding size / 2 puts the click
            // in the middle of that cell with button 0.
            screen.mouseClicked(x + (chunkX - at.x + 6) * size + size / 2.0, y + (chunkZ - at.z + 6) * size + size / 2.0, 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object invoke(FFScreen screen, String name) throws ReflectiveOperationException {
        // getDeclaredMethod only searches the screen's own class, so each name must be declared
        // there with no parameters.
        Method method = screen.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(screen);
    }

    private static String lastNotification(ServerPlayer player) {
        List<String> all = TestHost.notifications(player);
        // An empty string, instead of an exception, lets assertEquals report a player who got no
        // notification as a plain mismatch.
        return all.isEmpty() ? "" : all.get(all.size() - 1);
    }
}



