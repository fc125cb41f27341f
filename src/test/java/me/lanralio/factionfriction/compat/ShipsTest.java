/*
 * Tests ship claiming on a test host where each ship is a row of three stone blocks assembled into
 * a sub-level. Actions go in through commands, client packets and screen buttons. Results are read
 * back from the FactionManager ship maps, from block states, and from the notifications each
 * player was sent, in order. Helpers build ships, put players on a deck, place dirt and press
 * buttons by label. The one config change is undone in a finally block so later tests see the
 * default limit again.
 */
package me.lanralio.factionfriction.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.mojang.blaze3d.platform.InputConstants;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelObserver.RemovalReason;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import me.lanralio.factionfriction.TestHost;
import me.lanralio.factionfriction.client.screen.ShipManagementScreen;
import me.lanralio.factionfriction.compat.create.CreateClaimProtection;
import me.lanralio.factionfriction.config.FFConfig;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.event.protection.EntityClaimProtection;
import me.lanralio.factionfriction.event.protection.SelfManagedExplosionProtectionHandler;
import me.lanralio.factionfriction.faction.FactionRank;
import me.lanralio.factionfriction.faction.OperationAttack;
import me.lanralio.factionfriction.faction.OperationData;
import me.lanralio.factionfriction.network.FFNetwork;
import me.lanralio.factionfriction.network.PacketClaimChunk;
import me.lanralio.factionfriction.network.PacketInvitePlayer;
import me.lanralio.factionfriction.network.PacketManageShip;
import me.lanralio.factionfriction.network.PacketRequestShips;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The ship mod's jobs: claiming a ship, the ship screen, split and removed ships, ships in protection. */
class ShipsTest {

    /**
     * Each claim attempt hits a different check, so Alice's notification list shows the order: no
     * faction, not on a ship, success, already claimed, limit reached, then success once the limit
     * is lifted.
     */
    @Test
    void claimShipChecksInOrderThenClaims() {
        TestHost host = new TestHost();
        ServerPlayer alice = host.join("Alice");
        ServerPlayer bob = host.join("Bob");
        ServerSubLevel first = ship(host, 100, 100), second = ship(host, 200, 100);
        stand(alice, 100, 100);
        // Alice has no faction yet, so this gives not_in_faction.
        host.command(alice, "/ff claim_ship");
        host.command(null, "/ffadmin createfaction \"North\" NOR 3366ff Alice");
        host.command(null, "/ffadmin createfaction \"South\" SOU ff3333 Bob");
        stand(alice, 0, 0);
        // At 0, 0 there is no ship under Alice, giving not_on_ship.
        host.command(alice, "/ff claim_ship");
        stand(alice, 101, 100);
        host.command(alice, "/ff claim_ship");
        // A second claim of the same ship by the same faction gives already_claimed rather than a
        // new success.
        host.command(alice, "/ff claim_ship");
        stand(bob, 102, 100);
        // Bob stands on Alice's first ship; his reply is read at index 1 because index 0 is his
        // create-faction message.
        host.command(bob, "/ff claim_ship");
        // With the limit at 1 and North already holding one ship, the claim at x 200 is refused
        // with limit_reached and the number 1.
        FFConfig.MAX_CLAIMED_SHIPS_PER_FACTION.set(1);
        try {
            stand(alice, 200, 100);
            host.command(alice, "/ff claim_ship");
        } finally {
            // Setting the limit back to 0 lets the next claim of the same ship succeed, so 0 here
            // means no limit.
            FFConfig.MAX_CLAIMED_SHIPS_PER_FACTION.set(0);
        }
        stand(alice, 201, 100);
        host.command(alice, "/ff claim_ship");

        assertEquals(List.of(TestHost.text("cmd.factionfriction.claim_ship.not_in_faction"),
                TestHost.text("msg.factionfriction.create_faction.success", "North", "NOR"),
                TestHost.text("cmd.factionfriction.claim_ship.not_on_ship"),
                TestHost.text("cmd.factionfriction.claim_ship.success", "North"),
                TestHost.text("cmd.factionfriction.claim_ship.already_claimed"),
                TestHost.text("cmd.factionfriction.claim_ship.limit_reached", 1),
                TestHost.text("cmd.factionfriction.claim_ship.success", "North")), TestHost.notifications(alice));
        assertEquals(TestHost.text("cmd.factionfriction.claim_ship.claimed_by_other", "North"), TestHost.notifications(bob).get(1));
        FactionManager manager = FactionManager.get(host.server);
        UUID north = manager.getFactionByName("North").getId();
        // Both ships are claimed and no others, so Bob's refused claim added nothing.
        assertEquals(Set.of(first.getUniqueId(), second.getUniqueId()), manager.getShipOwnerMap().keySet());
        assertEquals(north, manager.getShipOwnerId(second.getUniqueId()));
        assertEquals(alice.getUUID(), manager.getShipClaimer(first.getUniqueId()));
    }

    /**
     * Walks the ship screen from the faction screen's land page: renaming, toggling a member's
     * access, unclaiming one ship, unclaiming a player's ships, and the faction-wide unclaim with
     * its confirmation.
     */
    @Test
    void shipScreenListsRenamesTogglesAccessAndUnclaims() {
        TestHost host = new TestHost();
        ServerPlayer alice = host.joinWithClient("Alice");
        ServerPlayer bob = host.join("Bob");
        host.command(null, "/ffadmin createfaction \"North\" NOR 3366ff Alice");
        // The invite goes out from Alice's client as a packet, and Bob accepts it by command so
        // both are in North.
        FFNetwork.sendToServer(new PacketInvitePlayer("Bob"));
        host.command(bob, "/ff accept");
        // Alice claims the galleon and the middle ship, and Bob claims the raft, so the faction
        // list starts at three.
        ServerSubLevel galleon = ship(host, 100, 100), raft = ship(host, 300, 100);
        ship(host, 200, 100);
        stand(alice, 100, 100);
        host.command(alice, "/ff claim_ship");
        stand(alice, 200, 100);
        host.command(alice, "/ff claim_ship");
        stand(bob, 300, 100);
        host.command(bob, "/ff claim_ship");
        FactionManager manager = FactionManager.get(host.server);
        Minecraft mc = Minecraft.getInstance();
        mc.pressKey(InputConstants.KEY_K);
        host.tick(1);
        press("gui.factionfriction.sidebar.land");
        press("gui.factionfriction.button.manage_ships");
        assertTrue(mc.screen instanceof ShipManagementScreen);
        TestHost.widget(mc.screen, "Faction Ships (3 / 0)");

        // A ship row is labelled by the first 8 characters of its UUID followed by the claimer's
        // name.
        press("Ship " + galleon.getUniqueId().toString().substring(0, 8) + "  |  Alice");
        ((EditBox) TestHost.widget(mc.screen, "Ship name")).setValue("   ");
        // A name of only spaces is refused with invalid_name before "Galleon" is saved.
        press("Save Ship Name");
        ((EditBox) TestHost.widget(mc.screen, "Ship name")).setValue("Galleon");
        press("Save Ship Name");
        assertEquals("Galleon", manager.getShipName(galleon.getUniqueId()));
        press("Manage Player Access");
        // Access buttons show the current state, so pressing "Blocked: Bob" grants access and the
        // button then reads "Allowed: Bob".
        press("Blocked: Bob");
        assertTrue(manager.canUseShip(galleon.getUniqueId(), bob.getUUID()));
        press("Allowed: Bob");
        assertFalse(manager.canUseShip(galleon.getUniqueId(), bob.getUUID()));
        press("Back to Ship Details");
        press("Unclaim Selected Ship");
        assertNull(manager.getShipOwnerId(galleon.getUniqueId()));

        // Alice's unclaim-all clears only the ships she claimed, here the middle one, leaving
        // Bob's raft.
        press("Unclaim All Your Ships");
        press("Confirm Unclaim Your Ships");
        assertEquals(Set.of(raft.getUniqueId()), manager.getShipOwnerMap().keySet());
        press("Faction Ships (1 / 0)");
        // This starts a faction-wide unclaim that waits for confirmation.
        press("Unclaim All Faction Ships");
        // A refresh that takes ship management away drops the waiting faction confirmation.
        manager.getFactionByName("North").getMembers().put(alice.getUUID(), FactionRank.MEMBER);
        FFNetwork.sendToServer(new PacketRequestShips());
        TestHost.widget(mc.screen, "Unclaim All Your Ships");
        // With CREATOR restored and a fresh list, the faction unclaim has to be started again
        // before it can be confirmed.
        manager.getFactionByName("North").getMembers().put(alice.getUUID(), FactionRank.CREATOR);
        FFNetwork.sendToServer(new PacketRequestShips());
        press("Faction Ships (1 / 0)");
        press("Unclaim All Faction Ships");
        press("Confirm Unclaim Faction Ships");
        assertTrue(manager.getShipOwnerMap().isEmpty());
        TestHost.widget(mc.screen, "Personal Ships (0)");
        List<String> sent = TestHost.notifications(alice);
        // The last seven notifications run in order from the blank-name refusal to the two
        // unclaim-all messages, each of which removed one ship.
        assertEquals(List.of(TestHost.text("msg.factionfriction.ships.invalid_name"),
                TestHost.text("msg.factionfriction.ships.renamed", "Galleon"),
                TestHost.text("msg.factionfriction.ships.access_granted"),
                TestHost.text("msg.factionfriction.ships.access_revoked"),
                TestHost.text("msg.factionfriction.ships.unclaimed"),
                TestHost.text("msg.factionfriction.ships.unclaimed_all", 1),
                TestHost.text("msg.factionfriction.ships.unclaimed_all", 1)),
                sent.subList(sent.size() - 7, sent.size()));
    }

    /**
     * Splits a claimed ship twice and checks that a claim on the last piece is refused in North's
     * name, then removes ships for two different reasons.
     */
    @Test
    void splitShipsInheritTheClaimAndRemovedShipsAreDropped() {
        TestHost host = new TestHost();
        ServerPlayer alice = host.join("Alice");
        ServerPlayer bob = host.join("Bob");
        host.command(null, "/ffadmin createfaction \"North\" NOR 3366ff Alice");
        host.command(null, "/ffadmin createfaction \"South\" SOU ff3333 Bob");
        ServerSubLevel hull = ship(host, 100, 100), other = ship(host, 200, 100);
        stand(alice, 100, 100);
        host.command(alice, "/ff claim_ship");
        stand(alice, 200, 100);
        host.command(alice, "/ff claim_ship");
        host.tick(20);
        ServerSubLevelContainer container = SubLevelContainer.getContainer(host.server.overworld());
        // The hull's blocks at x 101 and 102 become the stern, then x 102 alone becomes the tip;
        // toPlot maps world positions into the ship's plot space.
        ServerSubLevel stern = container.split(hull, List.of(hull.toPlot(new BlockPos(101, 64, 100)), hull.toPlot(new BlockPos(102, 64, 100))));
        ServerSubLevel tip = container.split(stern, List.of(stern.toPlot(new BlockPos(102, 64, 100))));
        stand(bob, 102, 100);
        // Bob's claim on the tip is refused in North's name, and the tip keeps Alice as claimer.
        host.command(bob, "/ff claim_ship");

        FactionManager manager = FactionManager.get(host.server);
        UUID north = manager.getFactionByName("North").getId();
        assertEquals(TestHost.text("cmd.factionfriction.claim_ship.claimed_by_other", "North"), TestHost.notifications(bob).get(1));
        assertEquals(north, manager.getShipOwnerId(tip.getUniqueId()));
        assertEquals(alice.getUUID(), manager.getShipClaimer(tip.getUniqueId()));
        // Removal as UNLOADED keeps the other ship's claim, while removal as REMOVED drops the
        // hull's.
        container.removeSubLevel(other, RemovalReason.UNLOADED);
        container.removeSubLevel(hull, RemovalReason.REMOVED);
        assertEquals(Set.of(tip.getUniqueId(), other.getUniqueId()), manager.getShipOwnerMap().keySet());
        // After removal, the hull's plot position for its x 100 block holds air.
        assertEquals(Blocks.AIR.defaultBlockState(), host.server.overworld().getBlockState(hull.toPlot(new BlockPos(100, 64, 100))));
    }

    /**
     * Ships over North land, over South land and over unclaimed land are claimed by North, along
     * with one unclaimed ship over North land. Only the claimed ship over its own faction's land
     * is protected.
     */
    @Test
    void shipsCountAsClaimedOnlyOverTheirOwnFactionsLand() {
        TestHost host = new TestHost();
        ServerPlayer alice = host.joinWithClient("Alice");
        host.command(null, "/ffadmin createfaction \"North\" NOR 3366ff Alice");
        stand(alice, 100, 100);
        // Alice's chunk spans x 96 to 111, Bob's x 128 to 143, so 100 and 104 lie on North land,
        // 136 on South land and 170 on neither.
        FFNetwork.sendToServer(new PacketClaimChunk());
        ServerPlayer bob = host.joinWithClient("Bob");
        host.command(null, "/ffadmin createfaction \"South\" SOU ff3333 Bob");
        stand(bob, 140, 100);
        FFNetwork.sendToServer(new PacketClaimChunk());
        ServerSubLevel overNorth = ship(host, 100, 100), overSouth = ship(host, 136, 100), overWild = ship(host, 170, 100), unclaimed = ship(host, 104, 104);
        for (int x : new int[]{100, 136, 170}) {
            stand(alice, x, 100);
            host.command(alice, "/ff claim_ship");
        }
        ServerLevel level = host.server.overworld();
        List<ServerSubLevel> ships = List.of(overNorth, overSouth, overWild, unclaimed);
        List<Boolean> explodes = new ArrayList<>(), breaks = new ArrayList<>(), bobUses = new ArrayList<>(), damageCancelled = new ArrayList<>();
        for (ServerSubLevel ship : ships) {
            // The first deck block of each ship is used for every check on that ship.
            BlockPos deck = ship.getBlocks().iterator().next();
            explodes.add(SelfManagedExplosionProtectionHandler.canDestroyClaimedBlock(level, deck, null));
            breaks.add(CreateClaimProtection.canQueuedBreakerBreak(level, deck));
            bobUses.add(CreateClaimProtection.canPlayerUseAt(bob, level, deck));
            ItemEntity item = new ItemEntity(EntityType.ITEM, level);
            // The item is put half a block below the centre of the block above the deck, so it
            // sits on the deck's top face in world space.
            Vec3 onDeck = ship.toWorld(Vec3.atCenterOf(deck.above()));
            item.setPos(onDeck.x, onDeck.y - 0.5, onDeck.z);
            level.addFreshEntity(item);
            damageCancelled.add(EntityClaimProtection.shouldCancelDamage(item, new DamageSource(DamageTypes.PLAYER_ATTACK, bob, bob)));
        }
        assertEquals(List.of(false, true, true, true), explodes);
        assertEquals(List.of(false, true, true, true), breaks);
        assertEquals(List.of(false, true, true, true), bobUses);
        assertEquals(List.of(true, false, false, false), damageCancelled);
        // The ground at 98, 98 lies in North's chunk, so a claimed block off any ship is also
        // protected.
        assertFalse(SelfManagedExplosionProtectionHandler.canDestroyClaimedBlock(level, new BlockPos(98, 64, 98), null));

        // Bob breaks and places on the decks by hand, and a blast goes off on each.
        List<BlockPos> northDeck = List.copyOf(overNorth.getBlocks()), wildDeck = List.copyOf(overWild.getBlocks());
        // Bob is refused break and place on North's deck but allowed both on the wild deck.
        assertFalse(bob.gameMode.destroyBlock(northDeck.get(0)));
        assertEquals(InteractionResult.FAIL, place(bob, northDeck.get(1)));
        assertTrue(bob.gameMode.destroyBlock(wildDeck.get(0)));
        assertEquals(InteractionResult.SUCCESS, place(bob, wildDeck.get(1)));
        // Every message Bob received is the North denial, three in all.
        assertEquals(Collections.nCopies(3, TestHost.text("msg.factionfriction.protection.claimed_interact_block", "North")),
                bob.getReceivedMessages().stream().map(Component::getString).toList());
        // Explosions of power 1 at each third deck block leave North's stone in place and clear
        // the wild deck's block.
        level.explode(null, northDeck.get(2).getX() + 0.5, 64.5, northDeck.get(2).getZ() + 0.5, 1);
        level.explode(null, wildDeck.get(2).getX() + 0.5, 64.5, wildDeck.get(2).getZ() + 0.5, 1);
        assertTrue(level.getBlockState(northDeck.get(2)).is(Blocks.STONE) && level.getBlockState(wildDeck.get(2)).is(Blocks.AIR));

        // South attacks the land under North's ship: a modded explosion may now destroy its deck.
        FactionManager manager = FactionManager.get(host.server);
        // An ACTIVE operation holding an ACTIVE attack, with South attacking North and set as
        // South's active operation, is enough here for the explosion check to allow North's deck.
        OperationData operation = new OperationData();
        operation.attackerFactionId = manager.getFactionByName("South").getId();
        operation.defenderFactionId = manager.getFactionByName("North").getId();
        operation.state = OperationData.State.ACTIVE;
        OperationAttack attack = new OperationAttack(6, 6, 100, 1200, 1200, 1200);
        attack.state = OperationAttack.State.ACTIVE;
        operation.attacks.add(attack);
        manager.getFactionByName("South").getWarData().activeOperation = operation;
        assertTrue(SelfManagedExplosionProtectionHandler.canDestroyClaimedBlock(level, northDeck.get(2), null));
    }

    /**
     * Only members granted ship access may break and place on a claimed ship; others in the
     * faction are refused.
     */
    @Test
    void membersUseBreakAndPlaceOnAClaimedShipOnlyWithAccess() {
        TestHost host = new TestHost();
        ServerPlayer alice = host.joinWithClient("Alice");
        ServerPlayer bob = host.join("Bob"), carol = host.join("Carol"), erin = host.join("Erin");
        host.command(null, "/ffadmin createfaction \"North\" NOR 3366ff Alice");
        FactionManager manager = FactionManager.get(host.server);
        // Bob and Carol are added directly as North members; Erin stays outside any faction.
        for (ServerPlayer member : List.of(bob, carol)) manager.addMember(member.getUUID(), manager.getFactionByName("North").getId());
        ServerSubLevel galleon = ship(host, 100, 100);
        stand(alice, 100, 100);
        host.command(alice, "/ff claim_ship");
        // Alice's client grants Bob access to the galleon; Carol gets none.
        FFNetwork.sendToServer(new PacketManageShip(PacketManageShip.Action.TOGGLE_ACCESS, galleon.getUniqueId(), bob.getUUID(), true));
        List<BlockPos> deck = List.copyOf(galleon.getBlocks());

        assertEquals(InteractionResult.SUCCESS, place(bob, deck.get(0)));
        assertTrue(bob.gameMode.destroyBlock(deck.get(1)));
        assertEquals(InteractionResult.FAIL, place(carol, deck.get(2)));
        assertFalse(carol.gameMode.destroyBlock(deck.get(2)));
        // Carol's two refusals each send the North denial, and Carol got nothing else.
        assertEquals(Collections.nCopies(2, TestHost.text("msg.factionfriction.protection.claimed_interact_block", "North")),
                carol.getReceivedMessages().stream().map(Component::getString).toList());
        // Bob's dirt landed above deck block 0, while Carol's refused place left air above deck
        // block 2.
        assertTrue(host.server.overworld().getBlockState(deck.get(0).above()).is(Blocks.DIRT) && host.server.overworld().getBlockState(deck.get(2).above()).is(Blocks.AIR));
        // Erin, who is in no faction, breaks the block Carol could not.
        assertTrue(erin.gameMode.destroyBlock(deck.get(2)));
    }

    /** A three-block deck at y 64 from x, z along x, made a ship. */
    private static ServerSubLevel ship(TestHost host, int x, int z) {
        // The blocks are set as stone at world positions first, then assembled into a sub-level.
        List<BlockPos> blocks = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            BlockPos pos = new BlockPos(x + i, 64, z);
            // Flag 3 sends a block update and syncs the change to clients.
            host.server.overworld().setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
            blocks.add(pos);
        }
        return SubLevelContainer.getContainer(host.server.overworld()).assemble(blocks);
    }

    /** Right-clicks the top of the block holding dirt. */
    private static InteractionResult place(ServerPlayer player, BlockPos pos) {
        // Dirt goes into the selected hotbar slot so getMainHandItem returns it for the use call.
        player.getInventory().setItem(player.getInventory().selected, new ItemStack(Items.DIRT));
        return player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /** The player stands on the block at x, 64, z. */
    private static void stand(ServerPlayer player, int x, int z) {
        // The deck's top is at y 65, and the 0.5 offsets centre the player on the block.
        player.teleportTo(player.serverLevel(), x + 0.5, 65, z + 0.5, 0, 0);
    }

    /** Presses the open screen's button showing the text, or the text of the key. */
    private static void press(String text) {
        Minecraft mc = Minecraft.getInstance();
        // A text with a dot and no space is a translation key, so
        // "gui.factionfriction.sidebar.land" is translated while "Save Ship Name" is matched as
        // written.
        String shown = text.contains(".") && !text.contains(" ") ? TestHost.text(text) : text;
        ((Button) TestHost.widget(mc.screen, shown)).onPress();
    }
}
