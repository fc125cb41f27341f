/*
 * Places automatic border walls around claimed chunks still marked as pending, once those chunks
 * load on the server. A chunk load queues the chunk with its owning faction in an
 * insertion-ordered map for its level. Each post level tick takes at most one entry and checks
 * again that the chunk is loaded, still claimed by the same faction and still pending. It then has
 * PacketAutoBorder.processEdge collect wall and top positions for all four edges and places them.
 * The pending mark is removed only after placement, so a chunk skipped by a failed check stays
 * pending and is queued again when it next loads.
 */
package me.lanralio.factionfriction.event;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import me.lanralio.factionfriction.config.FFConfig;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.network.PacketAutoBorder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * The annotation registers both static handlers on the event bus, so they need no manual
 * registration.
 */
@EventBusSubscriber(modid = "factionfriction")
public class BorderLoadHandler {

    // Per-level queue of claimed chunks still waiting for their auto border, processed one per tick
    private static final Map<ServerLevel, LinkedHashMap<Long, UUID>> QUEUED = new WeakHashMap<>();

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Client levels also fire chunk loads; only server levels queue borders.
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;

        ChunkPos cPos = event.getChunk().getPos();
        long chunkLong = cPos.toLong();
        FactionManager manager = FactionManager.get(serverLevel.getServer());
        Faction faction = manager.getFactionByChunk(serverLevel, cPos);

        if (faction == null) return;
        // Only pending chunks are queued. putIfAbsent keeps the first faction id if a chunk
        // reloads before it is processed, and the LinkedHashMap keeps load order.
        if (!faction.getPendingBorderChunks().contains(chunkLong)) return;

        synchronized (QUEUED) {
            QUEUED.computeIfAbsent(serverLevel, ignored -> new LinkedHashMap<>()).putIfAbsent(chunkLong, faction.getId());
        }
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;
        processNext(serverLevel);
    }

    private static void processNext(ServerLevel serverLevel) {
        PendingBorder pending = poll(serverLevel);
        if (pending == null) return;

        ChunkPos cPos = new ChunkPos(pending.chunkLong());
        
        // poll has already removed the entry, so a chunk that unloaded in the meantime is dropped
        // here and waits for its next load event.
        if (!serverLevel.hasChunk(cPos.x, cPos.z)) return;

        FactionManager manager = FactionManager.get(serverLevel.getServer());
        Faction faction = manager.getFactionById(pending.factionId());
        if (faction == null) return;

        // This is an identity comparison. A chunk now unclaimed or claimed by another faction is
        // skipped.
        if (manager.getFactionByChunk(serverLevel, cPos) != faction) return;
        if (!faction.getPendingBorderChunks().contains(pending.chunkLong())) return;

        // A configured id that is missing from the block registry gives null. The chunk is then
        // skipped and stays pending.
        Block wallBlock = BuiltInRegistries.BLOCK.getOptional(ResourceLocation.parse(FFConfig.AUTO_BORDER_WALL_BLOCK.get())).orElse(null);
        Block topBlock = BuiltInRegistries.BLOCK.getOptional(ResourceLocation.parse(FFConfig.AUTO_BORDER_TOP_BLOCK.get())).orElse(null);
        if (wallBlock == null || topBlock == null) return;

        // Sets merge any position that more than one of the four edge calls reports, so each block
        // is placed once.
        Set<BlockPos> wallBlocks = new HashSet<>();
        Set<BlockPos> topBlocks = new HashSet<>();
        // These are the chunk's lowest block coordinates: chunk (2, -1) gives startX 32 and startZ
        // -16.
        int startX = cPos.getMinBlockX();
        int startZ = cPos.getMinBlockZ();

        PacketAutoBorder.processEdge(startX, startZ, FFConfig.AUTO_BORDER_THICKNESS.get(), FFConfig.AUTO_BORDER_HEIGHT.get(), serverLevel, wallBlocks, topBlocks, PacketAutoBorder.EdgeType.NORTH, cPos, faction, wallBlock, topBlock);
        PacketAutoBorder.processEdge(startX, startZ, FFConfig.AUTO_BORDER_THICKNESS.get(), FFConfig.AUTO_BORDER_HEIGHT.get(), serverLevel, wallBlocks, topBlocks, PacketAutoBorder.EdgeType.SOUTH, cPos, faction, wallBlock, topBlock);
        PacketAutoBorder.processEdge(startX, startZ, FFConfig.AUTO_BORDER_THICKNESS.get(), FFConfig.AUTO_BORDER_HEIGHT.get(), serverLevel, wallBlocks, topBlocks, PacketAutoBorder.EdgeType.WEST, cPos, faction, wallBlock, topBlock);
        PacketAutoBorder.processEdge(startX, startZ, FFConfig.AUTO_BORDER_THICKNESS.get(), FFConfig.AUTO_BORDER_HEIGHT.get(), serverLevel, wallBlocks, topBlocks, PacketAutoBorder.EdgeType.EAST, cPos, faction, wallBlock, topBlock);

        var wallState = wallBlock.defaultBlockState();
        for (BlockPos pos : wallBlocks) {
            // Flag 2 sends the change to clients without neighbour block updates.
            serverLevel.setBlock(pos, wallState, 2);
        }

        var topState = topBlock.defaultBlockState();
        for (BlockPos pos : topBlocks) {
            serverLevel.setBlock(pos, topState, 2);
        }

        // The mark is cleared only after both loops finish. setDirty makes the manager save the
        // changed pending set.
        faction.getPendingBorderChunks().remove(pending.chunkLong());
        manager.setDirty();
    }

    /**
     * Takes the oldest entry for this level and removes the level's map once it is empty, so no
     * empty queues are kept.
     */
    private static PendingBorder poll(ServerLevel serverLevel) {
        synchronized (QUEUED) {
            LinkedHashMap<Long, UUID> queued = QUEUED.get(serverLevel);
            if (queued == null || queued.isEmpty()) return null;

            var it = queued.entrySet().iterator();
            var next = it.next();
            it.remove();
            if (queued.isEmpty()) QUEUED.remove(serverLevel);
            return new PendingBorder(next.getKey(), next.getValue());
        }
    }

    private record PendingBorder(long chunkLong, UUID factionId) {}
}
