/*
 * Stops fluids from spreading across a chunk border into land claimed by another faction, by
 * deciding FlowingFluid.canSpreadTo before the vanilla logic runs. Each check turns both positions
 * into chunk coordinates, skips flow within one chunk, and looks up each chunk's faction through
 * FactionManager. The result is forced to false only when the target chunk is claimed and the
 * source chunk is unclaimed or owned by a different faction id; otherwise the vanilla answer
 * stands.
 */
package me.lanralio.factionfriction.mixin;

import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FlowingFluid.class)
public abstract class FlowingFluidMixin {

    @Inject(method = "canSpreadTo", at = @At("HEAD"), cancellable = true)
    private void factionfriction$blockFluidAcrossClaimBorder(
            BlockGetter level,
            BlockPos sourcePos,
            BlockState sourceState,
            Direction direction,
            BlockPos targetPos,
            BlockState targetState,
            FluidState fluidState,
            Fluid fluid,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // Only server levels are checked; any other BlockGetter keeps the vanilla result.
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        // An arithmetic shift by 4 floors the coordinate divided by 16, so x = -1 gives chunk -1
        // and x = 17 gives chunk 1.
        int sourceChunkX = sourcePos.getX() >> 4;
        int sourceChunkZ = sourcePos.getZ() >> 4;
        int targetChunkX = targetPos.getX() >> 4;
        int targetChunkZ = targetPos.getZ() >> 4;

        // Flow inside one chunk cannot change ownership, so the faction lookups are skipped.
        if (sourceChunkX == targetChunkX && sourceChunkZ == targetChunkZ) {
            return;
        }

        FactionManager manager = FactionManager.get(serverLevel.getServer());
        if (manager == null) {
            return;
        }

        Faction targetFaction = manager.getFactionByChunk(serverLevel, new ChunkPos(targetChunkX, targetChunkZ));
        // Unclaimed targets accept fluid whatever the source chunk is.
        if (targetFaction == null) {
            return;
        }

        Faction sourceFaction = manager.getFactionByChunk(serverLevel, new ChunkPos(sourceChunkX, sourceChunkZ));
        // Only allow fluid to flow into unclaimed chunks OR into the same-faction chunk.
        if (sourceFaction == null || !sourceFaction.getId().equals(targetFaction.getId())) {
            cir.setReturnValue(false);
        }
    }
}
