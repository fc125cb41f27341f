// Stand-in for the game's LevelAccessor: read and write access to a level's blocks.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends BlockGetter {
    boolean isClientSide();

    boolean setBlock(BlockPos pos, BlockState state, int flags);

    boolean hasChunk(int chunkX, int chunkZ);

    void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch);
}
