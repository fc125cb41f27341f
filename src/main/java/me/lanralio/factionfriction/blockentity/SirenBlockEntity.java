/*
 * Drives a faction siren block. On the server it periodically checks whether the faction owning
 * the block's chunk is under active attack and copies that into the block's SOUNDING state. On the
 * client it watches that state for changes and starts or stops the siren sound. The block state is
 * the only link between the two sides, so the client never reads war data itself.
 */
package me.lanralio.factionfriction.blockentity;

import me.lanralio.factionfriction.block.SirenBlock;
import me.lanralio.factionfriction.client.sound.SirenSoundManager;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SirenBlockEntity extends BlockEntity {

    /**
     * Ticks left before the next faction check; it only counts down on the server.
     */
    private int checkCooldown = 0;

    public SirenBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SIREN.get(), pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, SirenBlockEntity be) {
        // Post-decrement: from 0 the check runs at once, then the reset to 10 makes the next ten
        // ticks return early, so the check runs on every eleventh tick.
        if (be.checkCooldown-- > 0) return;
        be.checkCooldown = 10;

        boolean isAttacked = false;

        if (level instanceof ServerLevel serverLevel) {
            FactionManager manager = FactionManager.get(serverLevel.getServer());
            // A missing manager or an unclaimed chunk leaves isAttacked false, which silences the
            // siren.
            if (manager != null) {
                Faction faction = manager.getFactionByChunk(serverLevel, new ChunkPos(pos));
                if (faction != null) {
                    isAttacked = faction.getWarData().isAttackActive;
                }
            }
        }

        // Writing only on change avoids a block update on every check; flag 3 notifies neighbours
        // and sends the new state to clients.
        if (state.getValue(SirenBlock.SOUNDING) != isAttacked) {
            level.setBlock(pos, state.setValue(SirenBlock.SOUNDING, isAttacked), 3);
        }
    }

    /**
     * Client-side memory of the last seen SOUNDING value, so clientTick reacts only to changes;
     * because it starts false, a siren loaded while already sounding starts its loop on its first
     * client tick.
     */
    private boolean clientWasSounding = false;

    public static void clientTick(Level level, BlockPos pos, BlockState state, SirenBlockEntity be) {
        boolean isSounding = state.getValue(SirenBlock.SOUNDING);

        if (isSounding && !be.clientWasSounding) {
            SirenSoundManager.startLoop(pos);
        }
        else if (!isSounding && be.clientWasSounding) {
            SirenSoundManager.stopLoopAndPlayPass(level, pos);
        }

        be.clientWasSounding = isSounding;
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Client only: stops the loop through the silent variant rather than the one that plays a
        // passing sound.
        if (this.level != null && this.level.isClientSide) {
            SirenSoundManager.stopLoopSilently(this.worldPosition);
        }
    }
}
