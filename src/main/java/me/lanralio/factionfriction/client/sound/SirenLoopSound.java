/*
 * Loops the siren-attack sound at the centre of one block with linear falloff. The empty tick
 * leaves its position and volume fixed, so it plays until something stops it.
 */
package me.lanralio.factionfriction.client.sound;

import me.lanralio.factionfriction.registry.ModSounds;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SirenLoopSound extends AbstractTickableSoundInstance {

    private final BlockPos pos;

    public SirenLoopSound(BlockPos pos) {
        super(ModSounds.SIREN_ATTACK.get(), SoundSource.BLOCKS, RandomSource.create());
        this.pos = pos;

        this.looping = true;
        this.delay = 0;
        this.volume = 16.0F;
        this.pitch = 1.0F;
        // Adding 0.5 puts the source at the block's centre rather than at its corner.
        this.x = pos.getX() + 0.5D;
        this.y = pos.getY() + 0.5D;
        this.z = pos.getZ() + 0.5D;
        this.attenuation = SoundInstance.Attenuation.LINEAR;
    }

    @Override
    public void tick() {
    }
}
