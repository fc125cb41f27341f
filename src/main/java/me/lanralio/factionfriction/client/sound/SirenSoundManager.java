/*
 * Tracks at most one looping siren per block position on the client, and starts and stops loops
 * through the game's sound manager. The static map is the shared state: startLoop adds an entry,
 * the stop methods remove entries, and applyAutoStateChange routes a batch of positions to one
 * path or the other. Stopping through the auto path also plays a one-shot pass sound at the block.
 */
package me.lanralio.factionfriction.client.sound;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.lanralio.factionfriction.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

public class SirenSoundManager {

    /**
     * Keys are immutable copies, so a mutable position passed in cannot change a key after it is
     * inserted.
     */
    private static final Map<BlockPos, SirenLoopSound> ACTIVE_LOOPS = new HashMap<>();

    private SirenSoundManager() {
    }

    public static void startLoop(BlockPos pos) {
        // A second start for the same block is ignored, so loops never stack.
        if (ACTIVE_LOOPS.containsKey(pos.immutable())) {
            return;
        }

        SirenLoopSound loop = new SirenLoopSound(pos);
        ACTIVE_LOOPS.put(pos.immutable(), loop);
        Minecraft.getInstance().getSoundManager().play(loop);
    }

    public static void stopLoopAndPlayPass(Level level, BlockPos pos) {
        stopLoopSilently(pos);

        if (level instanceof ClientLevel clientLevel) {
            clientLevel.playLocalSound(
                    pos,
                    ModSounds.SIREN_PASS.get(),
                    SoundSource.BLOCKS,
                    16.0F,
                    1.0F,
                    false
            );
        }
    }

    public static void stopLoopSilently(BlockPos pos) {
        SirenLoopSound loop = ACTIVE_LOOPS.remove(pos.immutable());
        if (loop != null) {
            Minecraft.getInstance().getSoundManager().stop(loop);
        }
    }

    public static void stopAllSilently() {
        for (SirenLoopSound loop : ACTIVE_LOOPS.values()) {
            Minecraft.getInstance().getSoundManager().stop(loop);
        }
        ACTIVE_LOOPS.clear();
    }

    public static void applyAutoStateChange(List<BlockPos> positions, boolean active) {
        // With no client level loaded, nothing is started or stopped.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }

        for (BlockPos pos : positions) {
            if (active) {
                startLoop(pos);
            } else {
                stopLoopAndPlayPass(level, pos);
            }
        }
    }
}
