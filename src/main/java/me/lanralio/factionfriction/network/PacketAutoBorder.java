/*
 * Empty request payload that makes the server build a wall capped with a top block along the outer
 * edges of the sender's faction claims, and charge diamonds from the sender's inventory. handle
 * queues generateBorders on the server thread. generateBorders checks the config, tier and
 * cooldown, then calls processEdge on each side of each loaded claimed chunk to gather target
 * positions into two sets. Unloaded edge chunks are only priced at a flat fee and recorded as
 * pending. Blocks are placed only after the whole cost has been taken, and then the border time is
 * stamped and the manager marked dirty.
 */
package me.lanralio.factionfriction.network;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.config.FFConfig;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.faction.FactionTier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketAutoBorder implements CustomPacketPayload {
    public static final Type<PacketAutoBorder> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("factionfriction", "auto_border")
    );

    /**
     * The payload carries no fields, so encoding writes nothing and decoding just makes a fresh
     * instance.
     */
    public static final StreamCodec<FriendlyByteBuf, PacketAutoBorder> STREAM_CODEC =
            StreamCodec.of((buf, msg) -> PacketAutoBorder.encode(buf, msg), buf -> PacketAutoBorder.decode(buf));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void encode(FriendlyByteBuf buf, PacketAutoBorder msg) {}
    public static PacketAutoBorder decode(FriendlyByteBuf buf) { return new PacketAutoBorder(); }

    public static void handle(PacketAutoBorder msg, IPayloadContext context) {
        // The work is queued so that world edits and inventory changes run on the server thread
        // rather than the network thread.
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) return;
            generateBorders(player);
        });
    }

    public static void generateBorders(ServerPlayer player) {
        if (!FFConfig.AUTO_BORDER_ENABLED.get()) return;

        FactionManager manager = FactionManager.get(player.getServer());
        Faction faction = manager.getFactionByPlayer(SwitchyIdentity.id(player));
        // A faction with no claims has no edge to border.
        if (faction == null || faction.getClaimCount() == 0) return;

        // TEAM tier factions get no auto-border.
        if (faction.getTier() == FactionTier.TEAM) return;

        int cooldownHours = FFConfig.AUTO_BORDER_COOLDOWN_HOURS.get();
        if (cooldownHours > 0) {
            // Elapsed milliseconds are truncated to whole hours. For example, with a 24 hour
            // cooldown, 23h59m gives 23 and the request is refused. A cooldown of 0 or less skips
            // the check.
            long timeSinceLastBorder = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - faction.getLastBorderTime());
            if (timeSinceLastBorder < cooldownHours) return;
        }

        Block wallBlock = BuiltInRegistries.BLOCK.getOptional(ResourceLocation.parse(FFConfig.AUTO_BORDER_WALL_BLOCK.get())).orElse(null);
        Block topBlock = BuiltInRegistries.BLOCK.getOptional(ResourceLocation.parse(FFConfig.AUTO_BORDER_TOP_BLOCK.get())).orElse(null);
        // A configured id with no matching registry entry gives null, and the method then stops
        // without telling the player.
        if (wallBlock == null || topBlock == null) return;

        // Sets merge positions shared by two edges of one chunk, such as a corner where the north
        // and west strips cross, so each block is counted and charged once.
        Set<BlockPos> wallBlocks = new HashSet<>();
        Set<BlockPos> topBlocks = new HashSet<>();
        ServerLevel level = player.serverLevel();
        int scheduledCount = 0;

        int thickness = FFConfig.AUTO_BORDER_THICKNESS.get();
        int height = FFConfig.AUTO_BORDER_HEIGHT.get();

        Set<Long> chunksToSchedule = new HashSet<>();

        for (Long chunkLong : faction.getClaimedChunks()) {
            ChunkPos cPos = new ChunkPos(chunkLong);

            // An unloaded chunk can't be scanned, so it is judged only against the faction's
            // claims: if any of the four neighbours is unclaimed it is an edge. It is scheduled
            // unless already pending, so a pending chunk is not charged twice.
            if (!level.hasChunk(cPos.x, cPos.z)) {
                boolean isEdge = !faction.hasChunk(new ChunkPos(cPos.x, cPos.z - 1)) ||
                        !faction.hasChunk(new ChunkPos(cPos.x, cPos.z + 1)) ||
                        !faction.hasChunk(new ChunkPos(cPos.x - 1, cPos.z)) ||
                        !faction.hasChunk(new ChunkPos(cPos.x + 1, cPos.z));
                if (isEdge && !faction.getPendingBorderChunks().contains(chunkLong)) {
                    chunksToSchedule.add(chunkLong);
                    scheduledCount++;
                }
                continue;
            }

            int startX = cPos.getMinBlockX(); int startZ = cPos.getMinBlockZ();

            // Each call adds positions only if that side faces a chunk the faction has not
            // claimed.
            processEdge(startX, startZ, thickness, height, level, wallBlocks, topBlocks, EdgeType.NORTH, cPos, faction, wallBlock, topBlock);
            processEdge(startX, startZ, thickness, height, level, wallBlocks, topBlocks, EdgeType.SOUTH, cPos, faction, wallBlock, topBlock);
            processEdge(startX, startZ, thickness, height, level, wallBlocks, topBlocks, EdgeType.WEST, cPos, faction, wallBlock, topBlock);
            processEdge(startX, startZ, thickness, height, level, wallBlocks, topBlocks, EdgeType.EAST, cPos, faction, wallBlock, topBlock);
        }

        int loadedBlocks = wallBlocks.size() + topBlocks.size();
        // Worked example: 130 gathered positions at 64 blocks per diamond gives ceil(2.03) = 3.
        // Adding 2 scheduled chunks at a fee of 5 gives 3 + 10 = 13 diamonds.
        int loadedCost = (int) Math.ceil((double) loadedBlocks / FFConfig.AUTO_BORDER_BLOCKS_PER_DIAMOND.get());
        int unloadedCost = scheduledCount * FFConfig.AUTO_BORDER_UNLOADED_FLAT_FEE.get();
        int diamondsNeeded = loadedCost + unloadedCost;

        // Zero means every target position is already built and no new chunk was scheduled. The
        // cooldown timestamp is left unchanged here.
        if (diamondsNeeded == 0) {
            NotificationUtil.send(player, Component.translatable("msg.factionfriction.auto_border.already_generated"));
            return;
        }

        // The first pass only counts diamonds across every slot, so nothing is removed unless the
        // full amount is present.
        int availableDiamonds = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(Items.DIAMOND)) {
                availableDiamonds += stack.getCount();
            }
        }

        if (availableDiamonds < diamondsNeeded) {
            NotificationUtil.send(player, Component.translatable("msg.factionfriction.auto_border.need_diamonds", diamondsNeeded));
            return;
        }

        int rem = diamondsNeeded;
        // The second pass removes diamonds in slot order until the remaining cost reaches zero.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.getItem() == Items.DIAMOND) {
                int take = Math.min(stack.getCount(), rem);
                stack.shrink(take);
                rem -= take;
                if (rem <= 0) break;
            }
        }

        // Pending chunks are recorded only after payment has gone through.
        faction.getPendingBorderChunks().addAll(chunksToSchedule);

        BlockState wallState = wallBlock.defaultBlockState();
        for (BlockPos pos : wallBlocks) {
            // Flag 2 sends the change to clients without neighbour updates. Walls are placed
            // before tops.
            level.setBlock(pos, wallState, 2);
        }

        BlockState topState = topBlock.defaultBlockState();
        for (BlockPos pos : topBlocks) {
            level.setBlock(pos, topState, 2);
        }

        // This timestamp is what the cooldown check at the top of the method measures against.
        faction.setLastBorderTime(System.currentTimeMillis());
        manager.setDirty();

        // ── Success Notification ──
        Component msg;
        if (scheduledCount > 0) {
            msg = Component.translatable("msg.factionfriction.auto_border.success_with_scheduled", diamondsNeeded, scheduledCount);
        } else {
            msg = Component.translatable("msg.factionfriction.auto_border.success", diamondsNeeded);
        }
        NotificationUtil.send(player, msg);
    }

    public enum EdgeType { NORTH, SOUTH, WEST, EAST }

    /**
     * Adds nothing unless the neighbouring chunk on this side is unclaimed. Otherwise it walks a
     * strip thickness blocks deep, going inward from the boundary: north and west start at offset
     * 0 and step +t, while south and east start at offset 15 and step −t. For example, the south
     * edge of a chunk with startZ 32 and thickness 2 covers z = 47 and z = 46.
     */
    public static void processEdge(int startX, int startZ, int thickness, int height, ServerLevel level, Set<BlockPos> wallBlocks, Set<BlockPos> topBlocks, EdgeType edge, ChunkPos cPos, Faction faction, Block wallBlock, Block topBlock) {
        Set<Long> claimed = faction.getClaimedChunks();
        boolean isEdge = false;
        int modX = 0, modZ = 0;

        switch (edge) {
            case NORTH: isEdge = !claimed.contains(ChunkPos.asLong(cPos.x, cPos.z - 1)); modZ = 0; break;
            case SOUTH: isEdge = !claimed.contains(ChunkPos.asLong(cPos.x, cPos.z + 1)); modZ = 15; break;
            case WEST:  isEdge = !claimed.contains(ChunkPos.asLong(cPos.x - 1, cPos.z)); modX = 0; break;
            case EAST:  isEdge = !claimed.contains(ChunkPos.asLong(cPos.x + 1, cPos.z)); modX = 15; break;
        }

        if (!isEdge) return;

        for (int t = 0; t < thickness; t++) {
            for (int i = 0; i < 16; i++) {
                int bX = startX, bZ = startZ;
                if (edge == EdgeType.NORTH || edge == EdgeType.SOUTH) {
                    bX += i;
                    bZ += modZ + (edge == EdgeType.SOUTH ? -t : t);
                } else {
                    bZ += i;
                    bX += modX + (edge == EdgeType.EAST ? -t : t);
                }

                // The heightmap gives the first free Y, so subtracting 1 gives the topmost
                // motion-blocking, non-leaf block. The wall then rises height blocks above it.
                int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bX, bZ) - 1;
                // A top block left by an earlier run caps the surface it was built on.
                if (level.getBlockState(new BlockPos(bX, surfaceY, bZ)).getBlock() == topBlock) surfaceY -= height;
                // The ocean-floor height ignores fluids. Over water the column therefore starts at
                // the seabed and runs up through the water to the top block.
                int floorY = level.getHeight(Heightmap.Types.OCEAN_FLOOR, bX, bZ) - 1;
                int wallTopY = surfaceY + height;

                BlockPos topPos = new BlockPos(bX, wallTopY, bZ);
                BlockState topState = level.getBlockState(topPos);
                // The top position is taken if it is not already the top block and is either an
                // existing wall block, which then gets overwritten, or a free spot.
                if (topState.getBlock() != topBlock && (topState.getBlock() == wallBlock || canPlaceBorderAt(level, topPos, topState))) {
                    topBlocks.add(topPos);
                }

                // Only positions that are not already wall and are free spots are gathered. A
                // rerun therefore charges only for gaps.
                for (int y = floorY + 1; y < wallTopY; y++) {
                    BlockPos wallPos = new BlockPos(bX, y, bZ);
                    BlockState state = level.getBlockState(wallPos);
                    if (state.getBlock() != wallBlock && canPlaceBorderAt(level, wallPos, state)) {
                        wallBlocks.add(wallPos);
                    }
                }
            }
        }
    }

    /**
     * A free spot has no block entity and is either replaceable (air, grass) or holds fluid, so
     * water and waterlogged blocks also qualify.
     */
    private static boolean canPlaceBorderAt(ServerLevel level, BlockPos pos, BlockState state) {
        return level.getBlockEntity(pos) == null && (state.canBeReplaced() || !state.getFluidState().isEmpty());
    }
}
