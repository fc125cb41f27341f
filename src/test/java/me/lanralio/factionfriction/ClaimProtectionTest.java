package me.lanralio.factionfriction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import me.lanralio.factionfriction.config.FFConfig;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.faction.OperationAttack;
import me.lanralio.factionfriction.faction.OperationData;
import me.lanralio.factionfriction.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/**
 * North (Alice; members Bob, Carol, Dave) claims chunk 0 (open), chunk 1 (Carol's plot, Dave a
 * guest) and chunk 2, which South (Sam; member Erin) attacks with Erin assigned to it.
 */
class ClaimProtectionTest {
    private static final String REFUSED = "msg.factionfriction.protection.claimed_interact_block";
    private TestHost host;
    private ServerLevel level;
    private ServerPlayer alice, bob, dave, sam, erin;
    private OperationAttack attack;

    private void world() {
        host = new TestHost();
        level = host.server.overworld();
        alice = host.join("Alice");
        bob = host.join("Bob");
        ServerPlayer carol = host.join("Carol");
        dave = host.join("Dave");
        sam = host.join("Sam");
        erin = host.join("Erin");
        host.command(null, "/ffadmin createfaction \"North\" NOR 3366ff Alice");
        host.command(null, "/ffadmin createfaction \"South\" SOU ff3333 Sam");
        FactionManager manager = FactionManager.get(host.server);
        Faction north = manager.getFactionByPlayer(alice.getUUID()), south = manager.getFactionByPlayer(sam.getUUID());
        for (ServerPlayer member : List.of(bob, carol, dave)) manager.addMember(member.getUUID(), north.getId());
        manager.addMember(erin.getUUID(), south.getId());
        for (int x = 0; x < 3; x++) assertNull(manager.claimChunk(alice, north, new ChunkPos(x, 0)));
        north.getChunkPlots().put(ChunkPos.asLong(1, 0), carol.getUUID());
        north.getPlotPermissions().put(ChunkPos.asLong(1, 0), Set.of(dave.getUUID()));
        OperationData operation = new OperationData();
        operation.attackerFactionId = south.getId();
        operation.defenderFactionId = north.getId();
        operation.state = OperationData.State.ACTIVE;
        attack = new OperationAttack(2, 0, 100, 1200, 1200, 1200);
        attack.state = OperationAttack.State.ACTIVE;
        operation.attacks.add(attack);
        operation.attackerAssignments.put(erin.getUUID(), attack.chunkLong());
        south.getWarData().activeOperation = operation;
    }

    @Test
    void outsidersAreKeptOutOfClaimsWhileAllowedPlayersAct() {
        world();
        BlockPos stone = new BlockPos(3, 63, 3);
        assertFalse(erin.gameMode.destroyBlock(stone));
        assertEquals(InteractionResult.FAIL, place(erin, stone, Items.DIRT));
        assertEquals(InteractionResult.FAIL, place(erin, stone, Items.DIAMOND));
        assertTrue(level.getBlockState(stone).is(Blocks.STONE) && level.getBlockState(stone.above()).is(Blocks.AIR));
        FFConfig.BLOCKED_PLACEMENT_ITEM_IDS.set(List.of("factionfriction", "minecraft:diamond"));
        erin.moveTo(3, 64, 3);
        assertEquals(InteractionResult.FAIL, use(erin, ModItems.RADIO.get()));
        assertEquals(InteractionResult.FAIL, use(erin, Items.DIAMOND));
        assertEquals(InteractionResult.PASS, use(erin, Items.EMERALD));
        erin.moveTo(3, 64, 40);
        assertEquals(InteractionResult.PASS, use(erin, Items.DIAMOND));
        FFConfig.BLOCKED_PLACEMENT_ITEM_IDS.set(FFConfig.BLOCKED_PLACEMENT_ITEM_IDS.getDefault());
        assertEquals(Collections.nCopies(5, TestHost.text(REFUSED, "North")), messages(erin));

        ServerPlayer oscar = host.join("Oscar");
        oscar.setPermissionLevel(2);
        host.command(oscar, "/ffadmin bypass");
        assertTrue(alice.gameMode.destroyBlock(stone));
        assertEquals(InteractionResult.SUCCESS, place(oscar, stone.below(), Items.DIRT));
        assertTrue(dave.gameMode.destroyBlock(new BlockPos(20, 63, 3)));
        assertTrue(erin.gameMode.destroyBlock(new BlockPos(36, 63, 3)));
        assertFalse(sam.gameMode.destroyBlock(new BlockPos(37, 63, 3)));
        assertFalse(bob.gameMode.destroyBlock(new BlockPos(21, 63, 3)));
        assertEquals(List.of(TestHost.text(REFUSED, "North")), messages(bob));
        assertEquals(1, attack.blocksBroken);
    }

    @Test
    void explosionsSpareClaimsExceptTheAttackedChunk() {
        world();
        Explosion edge = level.explode(null, 0, 63, 8, 2);
        assertTrue(edge.getToBlow().stream().allMatch(pos -> pos.getX() < 0) && !edge.getToBlow().isEmpty());
        assertTrue(level.getBlockState(new BlockPos(0, 63, 8)).is(Blocks.STONE));
        Explosion border = level.explode(null, 32, 63, 8, 2);
        assertTrue(border.getToBlow().stream().allMatch(pos -> pos.getX() >= 32));
        assertTrue(level.getBlockState(new BlockPos(31, 63, 8)).is(Blocks.STONE) && level.getBlockState(new BlockPos(32, 63, 8)).is(Blocks.AIR));
        assertEquals(border.getToBlow().size(), attack.blocksBroken);
        FFConfig.EXPLOSIONS_COUNT_TOWARD_ATTACK_PROGRESS.set(false);
        assertFalse(level.explode(null, 40, 50, 8, 1).getToBlow().isEmpty());
        FFConfig.EXPLOSIONS_COUNT_TOWARD_ATTACK_PROGRESS.set(true);
        assertEquals(border.getToBlow().size(), attack.blocksBroken);
    }

    @Test
    void breaksPastTheLimitInTheAttackedChunkAreRefusedOrKicked() {
        world();
        assertTrue(erin.gameMode.destroyBlock(new BlockPos(36, 63, 3)));
        assertFalse(erin.gameMode.destroyBlock(new BlockPos(37, 63, 3)));
        assertTrue(alice.gameMode.destroyBlock(new BlockPos(38, 63, 3)));
        assertEquals(List.of(TestHost.text("msg.factionfriction.protection.attack_chunk_break_limit")), messages(erin));
        assertEquals(1, attack.blocksBroken);
        host.tick(1);
        assertTrue(erin.gameMode.destroyBlock(new BlockPos(37, 63, 3)));
        assertEquals(2, attack.blocksBroken);
        FFConfig.KICK_ON_ATTACK_CHUNK_VEIN_MINE.set(true);
        host.tick(1);
        erin.gameMode.destroyBlock(new BlockPos(36, 62, 3));
        erin.gameMode.destroyBlock(new BlockPos(37, 62, 3));
        FFConfig.KICK_ON_ATTACK_CHUNK_VEIN_MINE.set(false);
        assertFalse(host.server.getPlayerList().getPlayers().contains(erin));
        assertTrue(level.getBlockState(new BlockPos(37, 62, 3)).is(Blocks.STONE));
    }

    @Test
    void vehiclesInClaimsAreRiddenOnlyByThoseAllowed() {
        world();
        Entity cart = spawn(EntityType.MINECART, 5);
        assertEquals(InteractionResult.FAIL, erin.interactOn(cart, InteractionHand.MAIN_HAND));
        assertEquals(InteractionResult.SUCCESS, alice.interactOn(cart, InteractionHand.MAIN_HAND));
        assertEquals(List.of(alice), cart.getPassengers());
        assertEquals(InteractionResult.PASS, erin.interactOn(spawn(EntityType.ITEM, 5), InteractionHand.MAIN_HAND));
        FFConfig.PROTECTED_VEHICLE_ENTITY_IDS.set(List.of("minecraft"));
        assertEquals(InteractionResult.FAIL, erin.interactOn(spawn(EntityType.ITEM, 5), InteractionHand.MAIN_HAND));
        FFConfig.PROTECTED_VEHICLE_ENTITY_IDS.set(FFConfig.PROTECTED_VEHICLE_ENTITY_IDS.getDefault());
        assertEquals(Collections.nCopies(2, TestHost.text(REFUSED, "North")), messages(erin));
        FFConfig.ALLOW_ENTITY_RIDING_IN_CLAIMS.set(true);
        assertEquals(InteractionResult.SUCCESS, erin.interactOn(cart, InteractionHand.MAIN_HAND));
        FFConfig.ALLOW_ENTITY_RIDING_IN_CLAIMS.set(false);
        assertEquals(List.of(alice, erin), cart.getPassengers());
    }

    @Test
    void fireSpreadingInFromOutsideIsPutOut() {
        world();
        for (int x = -3; x <= 3; x++) {
            level.setBlock(new BlockPos(x, 64, 8), Blocks.OAK_PLANKS.defaultBlockState(), 3);
            level.setBlock(new BlockPos(x, 64, 12), Blocks.OAK_PLANKS.defaultBlockState(), 3);
        }
        level.setBlock(new BlockPos(-3, 65, 8), Blocks.FIRE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(3, 65, 12), Blocks.FIRE.defaultBlockState(), 3);
        host.tick(100);
        assertTrue(level.getBlockState(new BlockPos(-1, 65, 8)).is(Blocks.FIRE));
        assertTrue(level.getBlockState(new BlockPos(0, 65, 8)).is(Blocks.AIR));
        assertTrue(level.getBlockState(new BlockPos(1, 65, 12)).is(Blocks.FIRE));
    }

    private Entity spawn(EntityType<?> type, int x) {
        Entity entity = type.create(level);
        entity.setPos(x, 64, 5);
        level.addFreshEntity(entity);
        return entity;
    }

    /** Right-clicks the top of the block holding the item. */
    private static InteractionResult place(ServerPlayer player, BlockPos pos, Item item) {
        player.getInventory().setItem(player.getInventory().selected, new ItemStack(item));
        return player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    private static InteractionResult use(ServerPlayer player, Item item) {
        player.getInventory().setItem(player.getInventory().selected, new ItemStack(item));
        return player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
    }

    private static List<String> messages(ServerPlayer player) {
        return player.getReceivedMessages().stream().map(Component::getString).toList();
    }
}
