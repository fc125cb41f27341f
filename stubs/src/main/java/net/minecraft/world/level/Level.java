// Stand-in for the game's Level: one dimension's chunks, blocks, block entities and entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");
    /**
     * Every dimension, Nether and End included, gets this range here, while the game's Nether and
     * End span y 0 to 255.
     */
    private static final int MIN_Y = -64;
    private static final int MAX_Y = 320;

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final Map<Long, ChunkAccess> chunks = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final List<PlayedSound> playedSounds = new ArrayList<>();
    private long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION,
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("minecraft", name));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    /**
     * Always null here; the game's server-side level returns its server.
     */
    public MinecraftServer getServer() {
        return null;
    }

    public abstract Scoreboard getScoreboard();

    public long getGameTime() {
        return gameTime;
    }

    // ── Chunks ──────────────────────────────────────────────────────────────

    /** The chunk, loaded first if it is not (as the server does on access). */
    public ChunkAccess getChunk(int chunkX, int chunkZ) {
        ChunkAccess chunk = chunks.get(ChunkPos.asLong(chunkX, chunkZ));
        return chunk != null ? chunk : loadChunk(chunkX, chunkZ);
    }

    /** Loads the chunk and tells the chunk-load listeners. */
    public ChunkAccess loadChunk(int chunkX, int chunkZ) {
        long key = ChunkPos.asLong(chunkX, chunkZ);
        ChunkAccess chunk = chunks.get(key);
        if (chunk != null) return chunk;
        chunk = new ChunkAccess(this, new ChunkPos(chunkX, chunkZ));
        chunks.put(key, chunk);
        onChunkLoaded(chunk);
        return chunk;
    }

    protected void onChunkLoaded(ChunkAccess chunk) {
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return chunks.containsKey(ChunkPos.asLong(chunkX, chunkZ));
    }

    public boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    // ── Blocks ──────────────────────────────────────────────────────────────

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (pos.getY() < MIN_Y || pos.getY() >= MAX_Y) return Blocks.AIR.defaultBlockState();
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
    }

    /**
     * Stores the state, tells the old block it was removed and the new one it was placed, and
     * creates the new block's block entity when the block changed; with flag 1 the neighbours are
     * told (NeighborNotifyEvent).
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (pos.getY() < MIN_Y || pos.getY() >= MAX_Y) return false;
        ChunkAccess chunk = getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        BlockState old = chunk.getBlockState(pos);
        if (old.equals(state)) return false;
        chunk.setBlockState(pos, state);
        old.onRemove(this, pos, state, false);
        BlockEntity existing = chunk.getBlockEntities().get(pos);
        if (existing != null) existing.setBlockState(state);
        if (state.getBlock() instanceof EntityBlock entityBlock && existing == null) {
            BlockEntity created = entityBlock.newBlockEntity(pos.immutable(), state);
            if (created != null) setBlockEntity(created);
        }
        state.onPlace(this, pos, old, false);
        // Only the event is posted: neighbours' own update hooks never run, cancelling it changes
        // nothing, and flag 2 sends no client update.
        if ((flags & 1) != 0) NeoForge.EVENT_BUS.post(new BlockEvent.NeighborNotifyEvent(this, pos, state));
        return true;
    }

    /** Breaks the block, leaving air; drops are not simulated. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        BlockState state = getBlockState(pos);
        if (state.is(Blocks.AIR)) return false;
        // Always leaves air, where the game leaves behind the fluid of a waterlogged block.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /**
     * A blast at the point: the blocks in the radius are worked out, ExplosionEvent.Detonate lets
     * listeners take some out of the list, and the rest are broken.
     */
    public Explosion explode(Entity source, double x, double y, double z, float radius) {
        // No ExplosionEvent.Start is posted first, so unlike the game a listener cannot cancel the
        // whole blast.
        Explosion explosion = new Explosion(this, source, x, y, z, radius);
        explosion.explode();
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(this, explosion));
        explosion.finalizeExplosion(false);
        return explosion;
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** The y above the highest block that the heightmap type counts in the column. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = MAX_Y - 1; y >= MIN_Y; y--) {
            if (type.isOpaque(getBlockState(new BlockPos(x, y, z)))) return y + 1;
        }
        return MIN_Y;
    }

    // ── Block entities ──────────────────────────────────────────────────────

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        // An unloaded chunk gives null without being loaded, whereas getBlockState loads it and
        // the game's getBlockEntity loads it too.
        if (!hasChunkAt(pos)) return null;
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockEntities().get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        ChunkAccess chunk = getChunk(blockEntity.getBlockPos().getX() >> 4, blockEntity.getBlockPos().getZ() >> 4);
        BlockEntity previous = chunk.getBlockEntities().put(blockEntity.getBlockPos(), blockEntity);
        if (previous != null && previous != blockEntity) previous.setRemoved();
        blockEntity.setLevel(this);
        blockEntity.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        if (!hasChunkAt(pos)) return;
        BlockEntity removed = getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockEntities().remove(pos);
        if (removed != null) removed.setRemoved();
    }

    // ── Entities and sounds ─────────────────────────────────────────────────

    public boolean addFreshEntity(Entity entity) {
        // No EntityJoinLevelEvent is posted and the entity is always accepted, unlike the game,
        // where that event can cancel the spawn.
        entity.setLevel(this);
        entities.add(entity);
        return true;
    }

    public List<Entity> getEntities() {
        return entities;
    }

    @Override
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playedSounds.add(new PlayedSound(pos.immutable(), sound, source, volume, pitch));
    }

    /** Every sound played in this level, in order. */
    public List<PlayedSound> getPlayedSounds() {
        return playedSounds;
    }

    public record PlayedSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** The block entities of the loaded chunks. */
    public List<BlockEntity> getLoadedBlockEntities() {
        List<BlockEntity> loaded = new ArrayList<>();
        for (ChunkAccess chunk : chunks.values()) loaded.addAll(chunk.getBlockEntities().values());
        return loaded;
    }

    /** One tick: block entities with a ticker run, then the game time advances. */
    public void tick() {
        tickBlockEntities(this, getLoadedBlockEntities());
        gameTime++;
    }

    /** Runs each block entity's ticker for the given side's level. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected static void tickBlockEntities(Level side, List<BlockEntity> blockEntities) {
        for (BlockEntity be : blockEntities) {
            if (be.isRemoved() || !(be.getBlockState().getBlock() instanceof EntityBlock block)) continue;
            BlockEntityTicker ticker = block.getTicker(side, be.getBlockState(), be.getType());
            if (ticker != null) ticker.tick(side, be.getBlockPos(), be.getBlockState(), be);
        }
    }
}
