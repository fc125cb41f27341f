/*
 * Checks the claim protections that the mod's mixins call, by running the protection helpers and
 * the mixin handler methods directly with the arguments an injection would pass. Every test but
 * the config check first builds the world the class comment describes through world(). Each test
 * gathers the answers for a row of cases into a list and compares it whole, so each expected value
 * lines up with its case by position. Small helpers build drills, contraption carriers, movement
 * contexts and entities at fixed positions, and inject finds a handler by name up the class
 * hierarchy and calls it reflectively.
 */
package me.lanralio.factionfriction.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;
import com.simibubi.create.content.kinetics.base.BlockBreakingKineticBlockEntity;
import com.simibubi.create.foundation.networking.BlockEntityConfigurationPacket;

import dev.ryanhcode.offroad.handlers.server.MultiMiningServerManager.BlockBreakingData;

import me.lanralio.factionfriction.TestHost;
import me.lanralio.factionfriction.compat.aeronautics.AeronauticsPayloadProtection;
import me.lanralio.factionfriction.compat.cbcmoreshells.CbcMoreShellsProtectionContext;
import me.lanralio.factionfriction.compat.create.CreateClaimProtection;
import me.lanralio.factionfriction.compat.create.FactionOwnedBlockEntity;
import me.lanralio.factionfriction.compat.create.FactionOwnedContraption;
import me.lanralio.factionfriction.config.FFConfig;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.event.protection.EntityClaimProtection;
import me.lanralio.factionfriction.event.protection.SelfManagedExplosionProtectionHandler;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.faction.OperationAttack;
import me.lanralio.factionfriction.faction.OperationData;
import me.lanralio.factionfriction.mixin.BlockEntityFactionOwnershipMixin;
import me.lanralio.factionfriction.mixin.FlowingFluidMixin;
import me.lanralio.factionfriction.mixin.client.MinecraftGlowMixin;
import me.lanralio.factionfriction.mixin.create.AbstractContraptionEntityMixin;
import me.lanralio.factionfriction.mixin.ywzjvehicle.VehicleExplosionMixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.Minecart;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;
import net.minecraft.world.level.material.Fluids;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The protections the mixins reach. The game's mixin runtime is not here, so each test runs what an
 * injection calls, with the arguments the injection passes. North (Alice, Bob) claims chunks 0..2
 * along x, South (Sam, Erin) chunk 3 and attacks North's chunk 2, Erin assigned to it, Bob
 * defending it; chunk -1 and from 4 on are wild.
 */
class MixinProtectionTest {
    /**
     * Key of the refusal players receive; tests format it with the name of the faction owning the
     * claim.
     */
    private static final String REFUSED = "msg.factionfriction.protection.claimed_interact_block";
    /** An entity type of Goety's, registered under its namespace as that mod does. */
    private static final EntityType<Minecart> SERVANT = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("goety", "servant"), new EntityType<>(Minecart::new));
    /**
     * Chunk x is block x divided by 16 rounded down: NORTH at 8 is chunk 0, ATTACKED at 40 chunk
     * 2, SOUTH at 56 chunk 3 and WILD at 104 chunk 6, all with z 8 in chunk 0; LOCAL is a position
     * inside a contraption.
     */
    private static final BlockPos NORTH = new BlockPos(8, 64, 8), ATTACKED = new BlockPos(40, 64, 8),
            SOUTH = new BlockPos(56, 64, 8), WILD = new BlockPos(104, 64, 8), LOCAL = new BlockPos(0, 0, 0);
    private TestHost host;
    private ServerLevel level;
    private ServerPlayer alice, bob, sam, erin;
    private Faction north, south;

    /**
     * Builds the shared layout; tests call it themselves, so the config check runs without a
     * server.
     */
    private void world() {
        host = new TestHost();
        level = host.server.overworld();
        alice = host.join("Alice");
        bob = host.join("Bob");
        sam = host.join("Sam");
        erin = host.join("Erin");
        // A null player runs each command from the server source; the last argument makes that
        // player the new faction's leader.
        host.command(null, "/ffadmin createfaction \"North\" NOR 3366ff Alice");
        host.command(null, "/ffadmin createfaction \"South\" SOU ff3333 Sam");
        FactionManager manager = FactionManager.get(host.server);
        north = manager.getFactionByPlayer(alice.getUUID());
        south = manager.getFactionByPlayer(sam.getUUID());
        manager.addMember(bob.getUUID(), north.getId());
        manager.addMember(erin.getUUID(), south.getId());
        // A null result is what a successful claim is expected to return here.
        for (int x = 0; x < 3; x++) assertNull(manager.claimChunk(alice, north, new ChunkPos(x, 0)));
        assertNull(manager.claimChunk(sam, south, new ChunkPos(3, 0)));
        // The operation is built by hand, already ACTIVE, so no preparation or ticking is needed
        // before protections consult it.
        OperationData operation = new OperationData();
        operation.attackerFactionId = south.getId();
        operation.defenderFactionId = north.getId();
        operation.state = OperationData.State.ACTIVE;
        OperationAttack attack = new OperationAttack(2, 0, 100, 1200, 1200, 1200);
        attack.state = OperationAttack.State.ACTIVE;
        operation.attacks.add(attack);
        // Assignments are keyed by player and hold the chunk key, tying Erin and Bob to chunk
        // (2,0) and no other player to it.
        operation.attackerAssignments.put(erin.getUUID(), attack.chunkLong());
        operation.defenderAssignments.put(bob.getUUID(), attack.chunkLong());
        south.getWarData().activeOperation = operation;
    }

    @Test
    void everyMixinIsListedInTheConfig() throws Exception {
        // The config is searched as plain text for each quoted class name.
        String config = new String(MixinProtectionTest.class.getResourceAsStream("/factionfriction.mixins.json").readAllBytes());
        // getResource("") gives the mixin package's directory, and Path.of on its URI only works
        // while classes are loose files, not inside a jar.
        Path root = Path.of(BlockEntityFactionOwnershipMixin.class.getResource("").toURI());
        try (Stream<Path> files = Files.walk(root)) {
            // Nested classes, whose names hold a dollar sign, are skipped; removing the six
            // characters of ".class" and turning separators into dots makes
            // create/AbstractContraptionEntityMixin.class into
            // create.AbstractContraptionEntityMixin.
            List<String> mixins = files.map(root::relativize).map(Path::toString).filter(f -> f.endsWith(".class") && !f.contains("$"))
                    .map(f -> f.substring(0, f.length() - 6).replace(File.separatorChar, '.')).toList();
            // Comparing with an empty list makes a failure print every mixin missing from the
            // config.
            assertEquals(List.of(), mixins.stream().filter(name -> !config.contains("\"" + name + "\"")).toList());
        }
    }

    @Test
    void createMachinesBreakOnlyTheirOwnOrTheAttackedClaim() {
        world();
        // Drills and saws (BlockBreakingKineticBlockEntityMixin): owned by the claim they stand in, or by their stored owner.
        Drill northEdge = drill(new BlockPos(47, 64, 8), Direction.EAST, null), southEdge = drill(new BlockPos(48, 64, 8), Direction.WEST, null);
        Drill southInNorth = drill(new BlockPos(16, 64, 8), Direction.WEST, south), wild = drill(new BlockPos(-1, 64, 8), Direction.EAST, null);
        List<Boolean> breaks = new ArrayList<>();
        // Each drill breaks the block it faces: at 47 facing east it hits 48 in South's chunk 3
        // (false), facing west 46 in its own chunk (true); at 48 facing west it hits 47 in the
        // attacked chunk 2 (true); South's drill at 16 hits 15 in North's chunk 0 (false); the
        // wild drill at -1 hits 0 in North's claim (false) or -2 in the wild (true).
        for (Drill drill : List.of(northEdge, drill(new BlockPos(47, 64, 8), Direction.WEST, null), southEdge, southInNorth, wild, drill(new BlockPos(-1, 64, 8), Direction.WEST, null)))
            breaks.add(CreateClaimProtection.canStationaryBreakerBreak(drill));
        assertEquals(List.of(false, true, true, false, false, true), breaks);
        // On a client level the check does not refuse, even for a drill that was refused on the
        // server.
        wild.setLevel(new ClientLevel(level));
        assertTrue(CreateClaimProtection.canStationaryBreakerBreak(wild));

        // Drills and rollers on contraptions (BlockBreakingMovementBehaviourMixin, RollerMovementBehaviourMixin).
        MovementContext northDrill = context(carrier(NORTH)), southDrill = context(carrier(SOUTH)), unowned = context(carrier(WILD));
        // A North contraption may break in its own claim and the wild but not in South's; South's
        // may break the chunk it is attacking but not North's chunk 0; an unowned one is refused
        // in a claim and allowed in the wild.
        assertEquals(List.of(false, true, true), breaks(northDrill, SOUTH, NORTH, WILD));
        assertEquals(List.of(true, false), breaks(southDrill, ATTACKED, NORTH));
        assertEquals(List.of(false, true), breaks(unowned, NORTH, WILD));
        assertTrue(CreateClaimProtection.canMovingBreakerBreak(unowned, new ClientLevel(level), NORTH));

        // Break queues (AbstractBlockBreakQueueMixin) opened by a saw (SawBlockEntityMixin, SawMovementBehaviourMixin).
        CreateClaimProtection.beginStationaryQueuedBreak(northEdge);
        assertEquals(List.of(false, true, true), queued(SOUTH, ATTACKED, WILD));
        CreateClaimProtection.endQueuedBreak();
        assertEquals(List.of(false, true), queued(ATTACKED, WILD));
        CreateClaimProtection.beginMovingQueuedBreak(southDrill, level);
        assertEquals(List.of(true, false), queued(ATTACKED, NORTH));
        // Ending the queue again clears the context so a later break does not inherit South's
        // ownership.
        CreateClaimProtection.endQueuedBreak();
    }

    @Test
    void contraptionsKeepTheirFirstOwnerAndKeepOutsidersFromForeignClaims() throws Exception {
        world();
        Carrier carrier = carrier(NORTH);
        // Moving the anchor into South's chunk and assigning again must not replace the North
        // owner set when the carrier was made.
        carrier.contraption.anchor = SOUTH;
        CreateClaimProtection.assignContraptionOwner(carrier, carrier.contraption);
        assertEquals(north.getId(), carrier.factionfriction$getContraptionFactionOwner());
        CompoundTag saved = new CompoundTag();
        // The handler arguments mirror the saved tag and the other values the injection passes;
        // the owner travels in the tag.
        inject(carrier.mixin, "factionfriction$saveOwner", saved, null, false, null);
        Carrier loaded = carrier(WILD);
        inject(loaded.mixin, "factionfriction$loadOwner", saved, false, null);
        assertEquals(north.getId(), loaded.factionfriction$getContraptionFactionOwner());
        // Loading a tag without an owner clears the one the carrier had.
        inject(loaded.mixin, "factionfriction$loadOwner", new CompoundTag(), false, null);
        assertNull(loaded.factionfriction$getContraptionFactionOwner());

        // A player right-clicking a contraption (AbstractContraptionEntityMixin) or configuring a machine (BlockEntityConfigurationPacketMixin).
        List<Boolean> interacts = new ArrayList<>(), configures = new ArrayList<>();
        for (BlockPos pos : List.of(SOUTH, SOUTH, ATTACKED, ATTACKED, WILD)) {
            // interacts.size() is read before adding, so the nth position is paired with the nth
            // player.
            ServerPlayer player = List.of(alice, sam, erin, sam, alice).get(interacts.size());
            carrier.setPos(pos.getX(), pos.getY(), pos.getZ());
            interacts.add(CreateClaimProtection.canInteract(carrier, player, LOCAL));
            configures.add(CreateClaimProtection.canConfigureBlock(player, new BlockEntityConfigurationPacket(pos) { }));
        }
        // Alice in South's claim is refused, Sam in his own is allowed, Erin in her assigned
        // attack chunk is allowed, Sam there is refused since only Erin is assigned, and Alice in
        // the wild is allowed.
        assertEquals(List.of(false, true, true, false, true), interacts);
        assertEquals(interacts, configures);
        // Each refusal sends one message, so two refusals per player come from the interact and
        // configure checks together.
        assertEquals(List.of(TestHost.text(REFUSED, "South"), TestHost.text(REFUSED, "South")), messages(alice));
        assertEquals(List.of(TestHost.text(REFUSED, "North"), TestHost.text(REFUSED, "North")), messages(sam));
    }

    @Test
    void blockEntityOwnerIsSavedAndLoadedWithItsData() throws Exception {
        world();
        BlockEntityFactionOwnershipMixin machine = new BlockEntityFactionOwnershipMixin(), reloaded = new BlockEntityFactionOwnershipMixin();
        CompoundTag unowned = new CompoundTag(), owned = new CompoundTag();
        // An unowned machine writes nothing, so its tag stays empty.
        inject(machine, "factionfriction$saveOwner", unowned, null, null);
        assertTrue(unowned.isEmpty());
        // The owner field is private on the mixin and is set by reflection, there being no public
        // setter on it.
        Field owner = BlockEntityFactionOwnershipMixin.class.getDeclaredField("factionfriction$factionOwner");
        owner.setAccessible(true);
        owner.set(machine, north.getId());
        inject(machine, "factionfriction$saveOwner", owned, null, null);
        inject(reloaded, "factionfriction$loadOwner", owned, null, null);
        assertEquals(north.getId(), reloaded.factionfriction$getFactionOwner());
        // Loading the empty tag afterwards clears the owner the previous load set.
        inject(reloaded, "factionfriction$loadOwner", unowned, null, null);
        assertNull(reloaded.factionfriction$getFactionOwner());

        // A contraption carrying the saved machine is its faction's, wherever it was assembled.
        Carrier carrier = carrier(WILD);
        // The contraption stands in the wild, but a carried block whose saved data names North
        // makes the contraption North's.
        carrier.contraption.getBlocks().put(LOCAL, new StructureBlockInfo(LOCAL, Blocks.STONE.defaultBlockState(), owned));
        CreateClaimProtection.assignContraptionOwner(carrier, carrier.contraption);
        assertEquals(north.getId(), carrier.factionfriction$getContraptionFactionOwner());
        Contraption bare = new Contraption();
        // A bare contraption has no owner of its own, so the machine's saved owner decides:
        // North's claim yes, South's no.
        MovementContext machineOnIt = new MovementContext(level, new StructureBlockInfo(LOCAL, Blocks.STONE.defaultBlockState(), owned), bare);
        assertEquals(List.of(true, false), breaks(machineOnIt, NORTH, SOUTH));
    }

    @Test
    void aeronauticsPayloadsAndOffroadMiningStopAtForeignClaims() {
        world();
        // Payloads (ServerCommonPacketListenerMixin).
        List<Boolean> allowed = new ArrayList<>();
        allowed.add(AeronauticsPayloadProtection.allow(alice, new Payload("aeronautics", SOUTH)));
        allowed.add(AeronauticsPayloadProtection.allow(sam, new Payload("aeronautics", SOUTH)));
        allowed.add(AeronauticsPayloadProtection.allow(erin, new Payload("offroad", ATTACKED)));
        allowed.add(AeronauticsPayloadProtection.allow(sam, new Payload("offroad", ATTACKED)));
        allowed.add(AeronauticsPayloadProtection.allow(erin, new Payload("simulated", NORTH)));
        allowed.add(AeronauticsPayloadProtection.allow(alice, new Payload("create", SOUTH)));
        allowed.add(AeronauticsPayloadProtection.allow(alice, new Payload("aeronautics", WILD)));
        // Aeronautics, offroad and simulated payloads are checked against the claim at their
        // position and the sender's faction or attack assignment; the create payload and the one
        // aimed at the wild are allowed.
        assertEquals(List.of(false, true, true, false, false, true, true), allowed);
        // Only the first refusal reaches Alice's messages; the others went to other players or
        // were allowed.
        assertEquals(List.of(TestHost.text(REFUSED, "South")), messages(alice));

        // Multi-mining (OffroadBlockBreakingDataMixin): the block's miners decide.
        Drill northMiner = drill(NORTH, Direction.UP, north), southMiner = drill(SOUTH, Direction.UP, south);
        List<Boolean> mines = new ArrayList<>();
        mines.add(CreateClaimProtection.canOffroadBreak(new BlockBreakingData(NORTH, List.of(southMiner)), level));
        mines.add(CreateClaimProtection.canOffroadBreak(new BlockBreakingData(NORTH, List.of(southMiner, northMiner)), level));
        mines.add(CreateClaimProtection.canOffroadBreak(new BlockBreakingData(ATTACKED, List.of(southMiner)), level));
        mines.add(CreateClaimProtection.canOffroadBreak(new BlockBreakingData(NORTH, List.of()), level));
        mines.add(CreateClaimProtection.canOffroadBreak(new BlockBreakingData(WILD, List.of()), level));
        mines.add(CreateClaimProtection.canOffroadBreak(new BlockBreakingData(NORTH, List.of()), new ClientLevel(level)));
        // In North's claim, South's miner alone is refused but is allowed once a North miner joins
        // it; South may mine the attacked chunk; with no miners a claim is refused and the wild
        // allowed; a client level is never refused.
        assertEquals(List.of(false, true, true, false, true, true), mines);
    }

    @Test
    void selfManagedExplosionsSpareClaimsAndClaimedVehiclesTakeNoDamage() throws Exception {
        world();
        // Cannon shells, the black hole, Superb Warfare's projectiles and bombs, YWZJ's vehicle explosions.
        Entity shell = spawn(EntityType.MINECART, WILD);
        List<Boolean> destroyed = new ArrayList<>();
        for (BlockPos pos : List.of(NORTH, ATTACKED, SOUTH, WILD)) destroyed.add(SelfManagedExplosionProtectionHandler.canDestroyClaimedBlock(level, pos, shell));
        // A wild shell may destroy blocks only in the attacked chunk and the wild.
        assertEquals(List.of(false, true, false, true), destroyed);
        // An explosion with no source entity is refused in a claim.
        assertFalse(SelfManagedExplosionProtectionHandler.canDestroyClaimedBlock(level, NORTH, null));
        assertTrue(SelfManagedExplosionProtectionHandler.canDestroyClaimedBlock(new ClientLevel(level), NORTH, shell));
        CallbackInfoReturnable<Integer> blast = new CallbackInfoReturnable<>("destroyOneBlock", true);
        CallbackInfo scorch = new CallbackInfo("transformBlockState", true), wildScorch = new CallbackInfo("transformBlockState", true);
        inject(VehicleExplosionMixin.class, "factionfriction$protectClaimedBlocks", level, shell, 4f, true, null, SOUTH, null, blast);
        inject(VehicleExplosionMixin.class, "factionfriction$protectClaimedScorchRing", level, SOUTH, Blocks.STONE.defaultBlockState(), scorch);
        inject(VehicleExplosionMixin.class, "factionfriction$protectClaimedScorchRing", level, WILD, Blocks.STONE.defaultBlockState(), wildScorch);
        // In South's claim the blast handler makes the block count 0 and cancels the scorch ring,
        // while in the wild the scorch ring goes ahead.
        assertEquals(List.of(0, true, false), List.of(blast.getReturnValue(), scorch.isCancelled(), wildScorch.isCancelled()));
        FFConfig.ENABLE_SELF_MANAGED_EXPLOSION_PROTECTION.set(false);
        CallbackInfo off = new CallbackInfo("transformBlockState", true);
        inject(VehicleExplosionMixin.class, "factionfriction$protectClaimedScorchRing", level, SOUTH, Blocks.STONE.defaultBlockState(), off);
        boolean offDestroys = SelfManagedExplosionProtectionHandler.canDestroyClaimedBlock(level, NORTH, shell);
        // The setting is restored before the asserts run, so a failed assert cannot leave
        // protection off for later tests.
        FFConfig.ENABLE_SELF_MANAGED_EXPLOSION_PROTECTION.set(true);
        assertFalse(off.isCancelled());
        assertTrue(offDestroys);

        // Superb Warfare's and YWZJ's vehicles (VehicleDamageMixin).
        List<Boolean> cancelled = new ArrayList<>();
        for (BlockPos pos : List.of(NORTH, NORTH, ATTACKED, WILD)) {
            // The second case, index 1, uses Bob, North's own member; every other case uses Erin.
            ServerPlayer attacker = cancelled.size() == 1 ? bob : erin;
            cancelled.add(EntityClaimProtection.shouldCancelDamage(spawn(EntityType.MINECART, pos), new DamageSource(DamageTypes.PLAYER_ATTACK, attacker, attacker)));
        }
        // Only Erin's hit on a vehicle in North's chunk 0 is cancelled; Bob in his own claim, the
        // attacked chunk and the wild are not.
        assertEquals(List.of(true, false, false, false), cancelled);
        FFConfig.PROTECT_VEHICLES_FROM_DAMAGE_IN_CLAIMS.set(false);
        // With vehicle protection off, even a sourceless explosion inside a claim gets through.
        assertFalse(EntityClaimProtection.shouldCancelDamage(spawn(EntityType.MINECART, NORTH), new DamageSource(DamageTypes.EXPLOSION, null, null)));
        FFConfig.PROTECT_VEHICLES_FROM_DAMAGE_IN_CLAIMS.set(true);
        assertTrue(EntityClaimProtection.shouldCancelDamage(spawn(EntityType.MINECART, NORTH), new DamageSource(DamageTypes.EXPLOSION, null, null)));
    }

    @Test
    void whitelistedGoetyEntitiesBypassTheseProtections() {
        world();
        Entity servant = spawn(SERVANT, WILD), cart = spawn(EntityType.MINECART, NORTH);
        // A shell's gravitational well works on after the shell's tick (GravitationalWellManagerMixin, GravitationalWellMixin).
        Object well = new Object();
        // The well is tied to the shell's source while it is open; after end there is no current
        // source until sourceFor brings it back.
        CbcMoreShellsProtectionContext.begin(servant);
        CbcMoreShellsProtectionContext.associate(well, CbcMoreShellsProtectionContext.source());
        CbcMoreShellsProtectionContext.end();
        assertNull(CbcMoreShellsProtectionContext.source());
        List<Boolean> spared = new ArrayList<>();
        for (boolean whitelisted : new boolean[] {false, true}) {
            FFConfig.WHITELIST_GOETY_ENTITIES.set(whitelisted);
            // Reopening the context with the well's stored source makes the servant the current
            // source again.
            CbcMoreShellsProtectionContext.begin(CbcMoreShellsProtectionContext.sourceFor(well));
            spared.add(SelfManagedExplosionProtectionHandler.canDestroyClaimedBlock(level, NORTH, CbcMoreShellsProtectionContext.source()));
            CbcMoreShellsProtectionContext.end();
            spared.add(!EntityClaimProtection.shouldCancelDamage(cart, new DamageSource(DamageTypes.EXPLOSION, servant, servant)));
            spared.add(SelfManagedExplosionProtectionHandler.canDestroyClaimedBlock(level, NORTH, cart));
        }
        FFConfig.WHITELIST_GOETY_ENTITIES.set(false);
        // With the whitelist off nothing is spared; with it on the servant's explosion and damage
        // get through, while the cart as source is still refused.
        assertEquals(List.of(false, false, false, true, true, false), spared);
    }

    @Test
    void fluidsDoNotFlowIntoAnotherFactionsClaim() throws Exception {
        world();
        // An empty anonymous subclass makes the mixin class instantiable for the handler call.
        FlowingFluidMixin mixin = new FlowingFluidMixin() { };
        int[][] flows = {{15, 16}, {-1, 0}, {47, 48}, {48, 47}, {0, -1}, {50, 51}};
        List<Boolean> spread = new ArrayList<>();
        for (int[] flow : flows) spread.add(spreads(mixin, level, flow[0], flow[1]));
        // Moves within one claim and into the wild spread; moves from wild into North, North into
        // South and South into North are blocked.
        assertEquals(List.of(true, false, false, false, true, true), spread);
        // A client level is not checked, so even wild into North spreads.
        assertTrue(spreads(mixin, new ClientLevel(level), -1, 0));
    }

    @Test
    void onlyTheAlliesTheServerListsGlow() throws Exception {
        world();
        // The client acts as Erin, the attacker assigned to chunk (2,0).
        Minecraft.getInstance().login(erin);
        // The first pass of the war tick also refreshes each newly seen player, clearing their glow.
        host.tick(40);
        MinecraftGlowMixin mixin = new MinecraftGlowMixin();
        // Starting from a true answer, only Bob, the defender the server tracks for Erin's attack,
        // comes back false.
        assertEquals(List.of(true, false, true), glowing(mixin, erin, bob, alice));
        FFConfig.ENABLE_ATTACK_GLOW.set(false);
        // Three seconds with glow disabled leave the client with no tracked players, so after
        // re-enabling nobody is hidden.
        host.tick(60);
        FFConfig.ENABLE_ATTACK_GLOW.set(true);
        assertEquals(List.of(true, true, true), glowing(mixin, erin, bob, alice));
    }

    /** Runs a mixin's handler as the mixin runtime does at its target (a class for a static handler). */
    private static void inject(Object mixin, String handler, Object... args) throws ReflectiveOperationException {
        // A Class argument means a static handler, called with a null receiver; otherwise the
        // object's class and its superclasses are searched.
        for (Class<?> type = mixin instanceof Class<?> c ? c : mixin.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (!method.getName().equals(handler)) continue;
                method.setAccessible(true);
                // The first method with that name is invoked, so overloads are not told apart and
                // the argument count must fit it.
                method.invoke(mixin instanceof Class<?> ? null : mixin, args);
                return;
            }
        }
        throw new AssertionError("No handler " + handler);
    }

    private static boolean spreads(FlowingFluidMixin mixin, Level level, int fromX, int toX) throws ReflectiveOperationException {
        // The returned value starts as true, so it stays true unless the handler sets false to
        // block the flow.
        CallbackInfoReturnable<Boolean> cir = new CallbackInfoReturnable<>("canSpreadTo", true, Boolean.TRUE);
        BlockPos from = new BlockPos(fromX, 64, 8), to = new BlockPos(toX, 64, 8);
        // Direction follows the x order: east when flowing to a larger x, west otherwise.
        inject(mixin, "factionfriction$blockFluidAcrossClaimBorder", level, from, Blocks.AIR.defaultBlockState(), fromX < toX ? Direction.EAST : Direction.WEST,
                to, Blocks.AIR.defaultBlockState(), Fluids.WATER.defaultFluidState(), Fluids.WATER, cir);
        return cir.getReturnValue();
    }

    private static List<Boolean> glowing(MinecraftGlowMixin mixin, ServerPlayer... players) throws ReflectiveOperationException {
        List<Boolean> glowing = new ArrayList<>();
        for (ServerPlayer player : players) {
            // Each player gets a fresh callback starting at true, so one result never affects the
            // next.
            CallbackInfoReturnable<Boolean> cir = new CallbackInfoReturnable<>("shouldEntityAppearGlowing", true, Boolean.TRUE);
            inject(mixin, "factionfriction$restrictGlowToAllies", player, cir);
            glowing.add(cir.getReturnValue());
        }
        return glowing;
    }

    private List<Boolean> breaks(MovementContext context, BlockPos... targets) {
        List<Boolean> breaks = new ArrayList<>();
        for (BlockPos target : targets) breaks.add(CreateClaimProtection.canMovingBreakerBreak(context, level, target));
        return breaks;
    }

    private List<Boolean> queued(BlockPos... targets) {
        List<Boolean> breaks = new ArrayList<>();
        // The answer depends on whichever queued break is open, or on none after endQueuedBreak.
        for (BlockPos target : targets) breaks.add(CreateClaimProtection.canQueuedBreakerBreak(level, target));
        return breaks;
    }

    private Drill drill(BlockPos pos, Direction facing, Faction owner) {
        Drill drill = new Drill(pos, facing);
        // The drill is put in the level so lookups by its position find it; a null owner leaves it
        // unowned.
        level.setBlockEntity(drill);
        if (owner != null) drill.factionfriction$setFactionOwner(owner.getId());
        return drill;
    }

    /** A contraption anchored at the position, its carrier standing there, owned as assembled there (AbstractContraptionEntityMixin.setContraption). */
    private Carrier carrier(BlockPos anchor) {
        Carrier carrier = new Carrier(level);
        carrier.setPos(anchor.getX(), anchor.getY(), anchor.getZ());
        level.addFreshEntity(carrier);
        carrier.contraption.anchor = anchor;
        carrier.contraption.entity = carrier;
        // Ownership is decided here, while the carrier stands at the anchor.
        CreateClaimProtection.assignContraptionOwner(carrier, carrier.contraption);
        return carrier;
    }

    private MovementContext context(Carrier carrier) {
        // The carried block has no saved data, so only the contraption's own owner counts.
        return new MovementContext(level, new StructureBlockInfo(LOCAL, Blocks.STONE.defaultBlockState(), null), carrier.contraption);
    }

    private Entity spawn(EntityType<?> type, BlockPos pos) {
        Entity entity = type.create(level);
        // Adding 0.5 puts the entity in the middle of the block column.
        entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        level.addFreshEntity(entity);
        return entity;
    }

    private static List<String> messages(ServerPlayer player) {
        // Chat messages the player received, as strings, in the order received.
        return player.getReceivedMessages().stream().map(Component::getString).toList();
    }

    /** A drill as BlockEntityFactionOwnershipMixin leaves every block entity: with an owning faction. */
    private static final class Drill extends BlockBreakingKineticBlockEntity implements FactionOwnedBlockEntity {
        /**
         * Holds the owner in place of the field the ownership mixin adds to every block entity.
         */
        private UUID owner;

        Drill(BlockPos pos, Direction facing) {
            // No block entity type is passed; the block state is stone and the facing decides
            // which block the drill breaks.
            super(null, pos, Blocks.STONE.defaultBlockState(), facing);
        }

        @Override
        public UUID factionfriction$getFactionOwner() {
            return owner;
        }

        @Override
        public void factionfriction$setFactionOwner(UUID owner) {
            this.owner = owner;
        }
    }

    /** A contraption entity as AbstractContraptionEntityMixin leaves it: the owner it adds kept by the mixin's own code. */
    private static final class Carrier extends AbstractContraptionEntity implements FactionOwnedContraption {
        /**
         * The owner lives in a real mixin instance, so the mixin's save and load handlers, called
         * through inject on this object, see the same value as the interface methods.
         */
        final AbstractContraptionEntityMixin mixin = new AbstractContraptionEntityMixin();
        final Contraption contraption = new Contraption();

        Carrier(Level level) {
            super(null, level);
        }

        @Override
        public UUID factionfriction$getContraptionFactionOwner() {
            return mixin.factionfriction$getContraptionFactionOwner();
        }

        @Override
        public void factionfriction$setContraptionFactionOwner(UUID owner) {
            mixin.factionfriction$setContraptionFactionOwner(owner);
        }
    }

    /** A payload of the vehicle mods, carrying a block position. */
    private record Payload(String namespace, BlockPos pos) implements CustomPacketPayload {
        @Override
        public Type<Payload> type() {
            // The namespace picks which protection applies; the path is the same for every
            // payload.
            return new Type<>(ResourceLocation.fromNamespaceAndPath(namespace, "use"));
        }
    }
}
