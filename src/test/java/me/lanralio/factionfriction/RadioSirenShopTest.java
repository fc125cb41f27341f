/*
 * Tests that run a TestHost server with one joined client and check the radio, siren, siren pole
 * and shop features through observable effects: recorded sounds, block states, payloads sent to
 * players and player notifications. Each test builds its world the same way: factions are created
 * and chunks claimed by admin command, blocks are placed by simulated item use, and actions are
 * driven by packets sent from the client or by pressing buttons on the open screen. The helpers at
 * the end turn recorded sounds and packets into sorted lists or sets, so the assertions do not
 * depend on the order in which events fire.
 */
package me.lanralio.factionfriction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

import me.lanralio.factionfriction.block.SirenBlock;
import me.lanralio.factionfriction.client.screen.SirenControlScreen;
import me.lanralio.factionfriction.client.ui.ShopScreen;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.network.FFNetwork;
import me.lanralio.factionfriction.network.PacketAnnounce;
import me.lanralio.factionfriction.network.PacketLaunchAttack;
import me.lanralio.factionfriction.network.PacketSirenAutoStateChange;
import me.lanralio.factionfriction.network.PacketSirenSetManualOverride;
import me.lanralio.factionfriction.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.PistonEvent;

import org.junit.jupiter.api.Test;

class RadioSirenShopTest {

    /**
     * An announcement sounds only the radios inside the sender's claimed land, a broken radio
     * stops answering, and an attack sounds the radios in the land of the faction under attack.
     */
    @Test
    void radiosSoundTheEasAlertOfTheFactionWhoseLandTheyStandIn() {
        TestHost host = new TestHost();
        ServerPlayer bob = host.joinWithClient("Bob");
        ServerPlayer ann = host.join("Ann");
        // North claims chunk 0 (x 0 to 15) and South claims chunk 5 (x 80 to 95), so radios a and
        // b stand in North's land and c, at x 82, stands in South's.
        Faction north = faction(host, "North", bob, 0);
        Faction south = faction(host, "South", ann, 5);
        BlockPos a = place(bob, ModItems.RADIO.get(), new BlockPos(2, 64, 2));
        BlockPos b = place(bob, ModItems.RADIO.get(), new BlockPos(4, 64, 2));
        BlockPos c = place(ann, ModItems.RADIO.get(), new BlockPos(82, 64, 2));
        List<Level.PlayedSound> sounds = host.server.overworld().getPlayedSounds();

        // Text made only of spaces must produce no sound at all.
        FFNetwork.sendToServer(new PacketAnnounce("   ", true));
        assertEquals(List.of(), sounds);
        FFNetwork.sendToServer(new PacketAnnounce("Take cover", true));
        // c stays silent because it lies in South's land, which shows the alert reaches only the
        // announcing faction's territory.
        assertEquals(List.of(a, b), radios(sounds));
        // After b is destroyed, the next announcement must reach a alone.
        assertTrue(bob.gameMode.destroyBlock(b));
        sounds.clear();
        FFNetwork.sendToServer(new PacketAnnounce("Again", true));
        assertEquals(List.of(a), radios(sounds));

        sounds.clear();
        // Setting the enemy and an active raid lets the attack packet go through; its target is
        // c's column, so the alert sounds in South's land.
        north.getWarData().enemyFactionId = south.getId();
        north.getWarData().isRaidActive = true;
        FFNetwork.sendToServer(new PacketLaunchAttack(c.getX(), c.getZ()));
        assertEquals(List.of(c), radios(sounds));
    }

    /**
     * Sirens in the attacked faction's claims switch on while the attack is active and switch off
     * when the war is stopped. Clients hear the attack loop stop and a pass sound play, and
     * disbanding the faction sends the inactive state again.
     */
    @Test
    void sirensInAttackedLandSoundUntilTheAttackEnds() {
        TestHost host = new TestHost();
        ServerPlayer bob = host.joinWithClient("Bob");
        ServerPlayer ann = host.join("Ann");
        Faction north = faction(host, "North", bob, 0);
        Faction south = faction(host, "South", ann, 5);
        BlockPos a = place(bob, ModItems.SIREN.get(), new BlockPos(2, 64, 2));
        BlockPos b = place(bob, ModItems.SIREN.get(), new BlockPos(4, 64, 2));
        // x 40 is chunk 2, which neither faction claims, so this siren must stay silent.
        BlockPos outside = place(bob, ModItems.SIREN.get(), new BlockPos(40, 64, 2));
        ServerLevel level = host.server.overworld();
        var sounds = Minecraft.getInstance().getSoundManager();
        sounds.clearRecorded();

        north.getWarData().enemyFactionId = south.getId();
        south.getWarData().enemyFactionId = north.getId();
        north.getWarData().isAttackActive = true;
        // Twenty ticks give the server time to pick up the attack flag and update the siren
        // blocks.
        host.tick(20);
        assertTrue(level.getBlockState(a).getValue(SirenBlock.SOUNDING) && level.getBlockState(b).getValue(SirenBlock.SOUNDING));
        assertFalse(level.getBlockState(outside).getValue(SirenBlock.SOUNDING));
        assertEquals(List.of("siren_attack@" + a, "siren_attack@" + b), played(sounds.getPlayed()));
        // The client is sent an active state that names both sirens; the set comparison ignores
        // their order.
        assertEquals(List.of(true, Set.of(a, b)), lastSirenPacket(bob));

        sounds.clearRecorded();
        // The null sender runs the command as the console.
        host.command(null, "/ffadmin stopwar \"North\"");
        host.tick(20);
        assertFalse(level.getBlockState(a).getValue(SirenBlock.SOUNDING));
        // Stopping the war stops both attack loops on the client, and each siren then plays its
        // pass sound.
        assertEquals(List.of("siren_attack@" + a, "siren_attack@" + b), played(sounds.getStopped()));
        assertTrue(played(sounds.getPlayed()).containsAll(List.of("siren_pass@" + a, "siren_pass@" + b)));
        assertEquals(List.of(false, Set.of(a, b)), lastSirenPacket(bob));

        // The payload list is cleared first, so the inactive state read after the disband must
        // come from a packet that the disband itself sent.
        bob.getReceivedPayloads().clear();
        host.command(null, "/ffadmin disband \"North\"");
        assertEquals(List.of(false, Set.of(a, b)), lastSirenPacket(bob));
    }

    /**
     * Buttons on the control screen play, stop and pass a single siren. The loop-control packet
     * reaches a nearby player but not one 1000 blocks away.
     */
    @Test
    void sirenControlScreenPlaysStopsAndPasses() {
        TestHost host = new TestHost();
        ServerPlayer bob = host.joinWithClient("Bob");
        ServerPlayer ann = host.join("Ann");
        ServerPlayer far = host.join("Far");
        // Far is moved well away from the siren so the range check on the loop-control broadcast
        // can be seen.
        far.moveTo(1000, 64, 0);
        BlockPos a = place(bob, ModItems.SIREN.get(), new BlockPos(2, 64, 2));
        Minecraft mc = Minecraft.getInstance();
        var sounds = mc.getSoundManager();
        sounds.clearRecorded();

        // Using the siren as the client player opens its control screen.
        mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND, hit(a));
        assertInstanceOf(SirenControlScreen.class, mc.screen);
        press("gui.factionfriction.siren.button.test_play");
        assertEquals(List.of("siren_attack@" + a), played(sounds.getPlayed()));
        assertTrue(ann.getReceivedPayloads().stream().anyMatch(p -> p.type().id().getPath().equals("siren_loop_control")));
        assertFalse(far.getReceivedPayloads().stream().anyMatch(p -> p.type().id().getPath().equals("siren_loop_control")));
        press("gui.factionfriction.siren.button.test_stop");
        assertEquals(List.of("siren_attack@" + a), played(sounds.getStopped()));
        press("gui.factionfriction.siren.button.test_pass");
        // The played sounds are joined into one string, so this equality also proves the server
        // recorded exactly one pass sound and nothing else.
        assertEquals("factionfriction:siren_pass@" + a, host.server.overworld().getPlayedSounds().stream().map(s -> s.sound().getLocation() + "@" + s.pos()).reduce("", String::concat));

        // No block but a siren, and no siren in another faction's land, answers.
        ann.getReceivedPayloads().clear();
        FFNetwork.sendToServer(new PacketSirenSetManualOverride(a.below(), true));
        // South claims chunk 0, the chunk where the siren stands; Bob has no faction in this test.
        faction(host, "South", ann, 0);
        FFNetwork.sendToServer(new PacketSirenSetManualOverride(a, true));
        assertFalse(ann.getReceivedPayloads().stream().anyMatch(p -> p.type().id().getPath().equals("siren_loop_control")));
    }

    /**
     * The ritual costs one emerald block, plays the morse sound, and strikes lightning at the
     * player and grants the advancement after a delay. It can be completed only once across all
     * players.
     */
    @Test
    void ritualAtTheSirenPoleStrikesAndAwardsTheWinnerOnce() {
        TestHost host = new TestHost();
        ServerPlayer bob = host.joinWithClient("Bob");
        ServerPlayer ann = host.join("Ann");
        BlockPos pole = place(bob, ModItems.SIREN_POLE.get(), new BlockPos(2, 64, 2));
        ServerLevel level = host.server.overworld();
        Minecraft mc = Minecraft.getInstance();
        host.command(bob, "/ff begin_the_ritual");
        host.command(ann, "/ff begin_the_ritual");
        // Bob holds two emerald blocks so the test can show that exactly one is consumed.
        bob.getInventory().setItem(bob.getInventory().selected, new ItemStack(Items.EMERALD_BLOCK, 2));

        mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND, hit(pole));
        assertEquals("factionfriction:ritual_morse", level.getPlayedSounds().get(0).sound().getLocation().toString());
        assertEquals(1, bob.getMainHandItem().getCount());
        // No bolt has appeared after 340 ticks, but one has by 360, which places the strike inside
        // that window.
        host.tick(340);
        assertFalse(level.getEntities().stream().anyMatch(e -> e instanceof LightningBolt));
        host.tick(20);
        assertTrue(level.getEntities().stream().anyMatch(e -> e instanceof LightningBolt && e.blockPosition().equals(bob.blockPosition())));
        var advancement = host.server.getAdvancements().get(ResourceLocation.fromNamespaceAndPath("factionfriction", "goofy_eggs"));
        assertTrue(bob.getAdvancements().getOrStartProgress(advancement).isDone());

        // Both the repeated use and Ann's new attempt are refused: only the first morse sound is
        // ever recorded, and Ann's second notification reports the ritual as already completed.
        mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND, hit(pole));
        host.command(ann, "/ff begin_the_ritual");
        assertEquals(1, level.getPlayedSounds().size());
        assertEquals(TestHost.text("cmd.factionfriction.ritual.completed"), TestHost.notifications(ann).get(1));
    }

    /**
     * A chest with a sign above it becomes a shop. The sign shows the stock state, a buyer pays
     * from the main hand, only the owner may open the chest, and the shop's blocks resist
     * breaking, blasts, neighbouring chests and pistons until the shop is removed.
     */
    @Test
    void shopSellsFromItsChestAndGuardsItsBlocks() {
        TestHost host = new TestHost();
        ServerPlayer bob = host.joinWithClient("Bob");
        ServerPlayer ann = host.join("Ann");
        faction(host, "North", bob, 0);
        ServerLevel level = host.server.overworld();
        BlockPos chest = place(bob, Items.CHEST, new BlockPos(2, 64, 4));
        BlockPos sign = place(bob, Items.OAK_SIGN, chest.above());
        ChestBlockEntity stock = (ChestBlockEntity) level.getBlockEntity(chest);
        SignBlockEntity text = (SignBlockEntity) level.getBlockEntity(sign);
        Minecraft mc = Minecraft.getInstance();
        // Yaw 0 faces +z, so from z 1.5 the shop chest at z 4 lies straight ahead.
        bob.moveTo(2.5, 64, 1.5);
        bob.setRot(0, 0);

        host.command(bob, "/ff shop");
        // The fields are filled in screen order: item sold, amount, payment item and price. The
        // payment is given without a namespace and ends up as minecraft:emerald.
        List<EditBox> fields = mc.screen.children().stream().filter(w -> w instanceof EditBox).map(w -> (EditBox) w).toList();
        fields.get(0).setValue("minecraft:diamond");
        fields.get(1).setValue("2");
        fields.get(2).setValue("emerald");
        fields.get(3).setValue("3");
        ((Button) TestHost.widget(mc.screen, "Save Shop")).onPress();
        // The sign's fourth line shows the stock state; it changes to in stock only after ticks
        // have passed with diamonds in the chest.
        assertEquals("Out of stock", text.getText(true).getMessage(3, false).getString());
        stock.setItem(0, new ItemStack(Items.DIAMOND, 5));
        host.tick(20);
        assertEquals("In stock", text.getText(true).getMessage(3, false).getString());

        ann.moveTo(2.5, 64, 1.5);
        // With 4 emeralds and a price of 3, the first purchase leaves 1 emerald, gives 2 diamonds
        // and drops the stock from 5 to 3. The second use fails because 1 emerald is less than 3,
        // and opening the chest is refused to Ann.
        ann.getInventory().setItem(0, new ItemStack(Items.EMERALD, 4));
        ann.gameMode.useItemOn(ann, level, ann.getMainHandItem(), InteractionHand.MAIN_HAND, hit(sign));
        ann.gameMode.useItemOn(ann, level, ann.getMainHandItem(), InteractionHand.MAIN_HAND, hit(sign));
        ann.gameMode.useItemOn(ann, level, ann.getMainHandItem(), InteractionHand.MAIN_HAND, hit(chest));
        assertEquals(List.of("Purchase complete.", "Not enough payment in your main hand.", "Only the shop owner can open this chest."), TestHost.notifications(ann));
        assertEquals("1 minecraft:emerald 2 minecraft:diamond 3 minecraft:diamond", ann.getInventory().getItem(0) + " " + ann.getInventory().getItem(1) + " " + stock.getItem(0));
        // The owner's attempt opens the real chest container.
        bob.gameMode.useItemOn(bob, level, bob.getMainHandItem(), InteractionHand.MAIN_HAND, hit(chest));
        assertEquals(stock, ((ChestMenu) bob.containerMenu).getContainer());

        // This stone is placed beside the chest before the blast, and the final check expects it
        // still to be stone.
        level.setBlock(new BlockPos(3, 64, 5), Blocks.STONE.defaultBlockState(), 3);
        // The owner cannot break the sign while the shop exists.
        assertFalse(bob.gameMode.destroyBlock(sign));
        level.explode(null, 2.5, 64.5, 4.5, 2);
        // A second chest is placed against the shop chest's west side, and a piston push toward
        // the shop is cancelled; the final check finds air where that chest went.
        place(bob, Items.CHEST, chest.relative(Direction.WEST));
        assertTrue(NeoForge.EVENT_BUS.post(new PistonEvent.Pre(level, chest.relative(Direction.WEST), Direction.EAST)).isCanceled());
        // All four positions are checked at once after the sign break attempt, the explosion, the
        // extra chest and the piston event.
        assertEquals(List.of(Blocks.OAK_SIGN, Blocks.CHEST, Blocks.AIR, Blocks.STONE), List.of(sign, chest, chest.relative(Direction.WEST), new BlockPos(3, 64, 5)).stream().map(p -> level.getBlockState(p).getBlock()).toList());

        // The first removal is refused because the 3 emeralds paid are still held as earnings.
        host.command(bob, "/ff shop");
        ((Button) TestHost.widget(mc.screen, "Remove Shop")).onPress();
        host.command(bob, "/ff shop");
        ((Button) TestHost.widget(mc.screen, "Open Earnings")).onPress();
        // Emptying the first slot of the earnings menu leaves the shop with no earnings, so the
        // next removal succeeds.
        bob.containerMenu.slots.get(0).set(ItemStack.EMPTY);
        host.command(bob, "/ff shop");
        assertInstanceOf(ShopScreen.class, mc.screen);
        ((Button) TestHost.widget(mc.screen, "Remove Shop")).onPress();
        // Once the shop is removed, the sign can be broken.
        assertTrue(bob.gameMode.destroyBlock(sign));
        List<String> told = TestHost.notifications(bob);
        assertEquals(List.of("Withdraw all earnings before removing this shop.", "Shop removed. You can now break the chest and sign."), told.subList(told.size() - 2, told.size()));
    }

    /** The leader's new faction, with the chunk at chunkX, 0 claimed. */
    private static Faction faction(TestHost host, String name, ServerPlayer leader, int chunkX) {
        // The acronym is the first three letters of the name, so the name must be at least three
        // characters long.
        host.command(null, "/ffadmin createfaction \"" + name + "\" " + name.substring(0, 3) + " 3366ff " + leader.getGameProfile().getName());
        Faction faction = FactionManager.get(host.server).getFactionByPlayer(leader.getUUID());
        // The leader stands in the middle of the target chunk before claiming; for chunkX 5 that
        // is x 88.
        leader.moveTo(chunkX * 16 + 8, 64, 8);
        // A null result means the claim succeeded.
        assertNull(FactionManager.get(host.server).claimChunk(leader, faction, new ChunkPos(chunkX, 0)));
        return faction;
    }

    /** The player places the item on the stone put under pos. */
    private static BlockPos place(ServerPlayer player, Item item, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        // Stone is added only when the block below is air, so the item always has a solid face to
        // be placed on.
        if (level.getBlockState(pos.below()).is(Blocks.AIR)) level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 3);
        player.getInventory().setItem(player.getInventory().selected, new ItemStack(item));
        // The item is used on the top face of the block below, so the new block lands at pos.
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND, hit(pos.below()));
        // The hand is emptied afterwards so later actions start with nothing held.
        player.getInventory().setItem(player.getInventory().selected, ItemStack.EMPTY);
        return pos;
    }

    private static BlockHitResult hit(BlockPos pos) {
        // The hit is at the block's centre on its up face and not inside the block, as a click
        // from above would be.
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    private static void press(String key) {
        ((Button) TestHost.widget(Minecraft.getInstance().screen, TestHost.text(key))).onPress();
    }

    /**
     * Keeps only radio alert sounds and sorts their positions by packed long value, which gives a
     * stable order to compare against.
     */
    private static List<BlockPos> radios(List<Level.PlayedSound> sounds) {
        return sounds.stream().filter(s -> s.sound().getLocation().getPath().equals("radio_eas")).map(Level.PlayedSound::pos).sorted(Comparator.comparingLong(BlockPos::asLong)).toList();
    }

    /** Each sound's event and block. */
    private static List<String> played(List<SoundInstance> sounds) {
        // Each entry reads path@position, using the block that contains the sound's coordinates,
        // and entries are sorted as strings so play order does not matter.
        return sounds.stream().map(s -> s.getLocation().getPath() + "@" + BlockPos.containing(s.getX(), s.getY(), s.getZ())).sorted().toList();
    }

    /** The last siren state change the player was sent: active flag, then the positions. */
    private static List<Object> lastSirenPacket(ServerPlayer player) {
        // If the player received no siren state packet, the get below throws instead of returning
        // a value.
        List<PacketSirenAutoStateChange> sent = player.getReceivedPayloads().stream().filter(p -> p instanceof PacketSirenAutoStateChange).map(p -> (PacketSirenAutoStateChange) p).toList();
        FriendlyByteBuf buf = new FriendlyByteBuf();
        // The packet is written through its own codec and read back as a count, that many
        // positions and then the active flag; this depends on the codec writing its fields in that
        // order.
        PacketSirenAutoStateChange.STREAM_CODEC.encode(buf, sent.get(sent.size() - 1));
        BlockPos[] positions = new BlockPos[buf.readInt()];
        for (int i = 0; i < positions.length; i++) positions[i] = buf.readBlockPos();
        return List.of(buf.readBoolean(), Set.of(positions));
    }
}
