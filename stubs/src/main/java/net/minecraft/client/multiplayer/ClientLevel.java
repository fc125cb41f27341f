// Stand-in for the game's ClientLevel: the client's view of the server level it is in (one JVM, so
// it reads the server's blocks), with its own scoreboard, ticking client-side block entity work
// and playing sounds locally.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.scores.Scoreboard;

public class ClientLevel extends Level {
    private final ServerLevel serverLevel;
    private final Scoreboard scoreboard = new Scoreboard();

    public ClientLevel(ServerLevel serverLevel) {
        super(serverLevel.dimension(), true);
        this.serverLevel = serverLevel;
    }

    public ServerLevel getServerLevel() {
        return serverLevel;
    }

    @Override
    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return serverLevel.getBlockState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return serverLevel.getBlockEntity(pos);
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return serverLevel.hasChunk(chunkX, chunkZ);
    }

    @Override
    public long getGameTime() {
        return serverLevel.getGameTime();
    }

    /** The client-side tickers of the block entities in view. */
    @Override
    public void tick() {
        tickBlockEntities(this, serverLevel.getLoadedBlockEntities());
    }

    /** Plays the sound at the block's centre through the client's sound manager. */
    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch,
                               boolean distanceDelay) {
        // distanceDelay is ignored here; the game delays a distant sound by its distance.
        Minecraft.getInstance().getSoundManager().play(
                new SimpleSoundInstance(sound, source, volume, pitch, RandomSource.create(), pos));
    }
}
