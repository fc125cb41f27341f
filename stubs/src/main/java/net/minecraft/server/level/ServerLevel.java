// Stand-in for the game's ServerLevel: a level on the server, with its players, saved data and tick events.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final Map<BlockPos, ScheduledTick> scheduledTicks = new LinkedHashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionDataStorage dataStorage) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = dataStorage;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public Scoreboard getScoreboard() {
        return server.getScoreboard();
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities) if (entity instanceof ServerPlayer player) players.add(player);
        return players;
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) {
        List<ServerPlayer> players = players();
        players.removeIf(filter.negate());
        return players;
    }

    @Override
    protected void onChunkLoaded(ChunkAccess chunk) {
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk));
    }

    /** The block at pos gets a tick after the delay, if it is still there then. */
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        // Pending ticks are keyed by position alone, so a tick for another block at a position
        // that already has one pending is dropped; the game keys pending ticks by position and
        // block.
        scheduledTicks.putIfAbsent(pos.immutable(), new ScheduledTick(block, getGameTime() + delay));
    }

    private record ScheduledTick(Block block, long time) {
    }

    /**
     * Due scheduled block ticks, block entities, then each player here (PlayerTickEvent.Post), then
     * LevelTickEvent.Post.
     */
    @Override
    public void tick() {
        List<BlockPos> due = new ArrayList<>();
        scheduledTicks.forEach((pos, scheduled) -> {
            if (scheduled.time() <= getGameTime()) due.add(pos);
        });
        for (BlockPos pos : due) {
            ScheduledTick scheduled = scheduledTicks.remove(pos);
            if (getBlockState(pos).is(scheduled.block())) getBlockState(pos).tick(this, pos);
        }
        super.tick();
        // Only the Post events are posted; the game also posts PlayerTickEvent.Pre and
        // LevelTickEvent.Pre.
        for (ServerPlayer player : players()) NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(this));
    }
}
