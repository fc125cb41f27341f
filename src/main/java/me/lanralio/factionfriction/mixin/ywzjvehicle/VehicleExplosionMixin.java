package me.lanralio.factionfriction.mixin.ywzjvehicle;

import com.mojang.datafixers.util.Pair;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import me.lanralio.factionfriction.config.FFConfig;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.event.protection.SelfManagedExplosionProtectionHandler;
import me.lanralio.factionfriction.faction.Faction;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Self-managed protection on YWZJ Vehicles' {@code VehicleExplosion}.
 *
 * <ul>
 *   <li>{@code destroyOneBlock}: in a claimed chunk, asks
 *       {@link SelfManagedExplosionProtectionHandler} whether the block may be destroyed and
 *       returns 0 if not.</li>
 *   <li>{@code transformBlockState}: cancelled for any block in a claimed chunk.</li>
 * </ul>
 *
 * <p>Both hooks do nothing when {@code FFConfig.ENABLE_SELF_MANAGED_EXPLOSION_PROTECTION} is
 * off.</p>
 */
@Mixin(targets = "org.ywzj.vehicle.util.VehicleExplosion", remap = false)
public class VehicleExplosionMixin {

    /** The claimed Faction for {@code pos}'s chunk in {@code level}, or null when the config is
     *  off, the level is not a server level, or the chunk is unclaimed. */
    private static Faction factionfriction$claimedFaction(Level level, BlockPos pos) {
        // Checked first so that, with the option off, no FactionManager lookup runs for any
        // exploded block.
        if (!FFConfig.ENABLE_SELF_MANAGED_EXPLOSION_PROTECTION.get()) return null;
        // Claims are resolved through the server's FactionManager, so a client-side level is never
        // protected here.
        if (!(level instanceof ServerLevel sl)) return null;
        FactionManager mgr = FactionManager.get(sl.getServer());
        // The manager can be missing, for example before the server's faction data is loaded; the
        // block is then left unprotected.
        if (mgr == null) return null;
        return mgr.getFactionByChunk(level, new ChunkPos(pos));
    }

    @Inject(method = "destroyOneBlock",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void factionfriction$protectClaimedBlocks(
            Level level, Entity source, float radius, boolean dropBlocks,
            Explosion vanillaExplosion, BlockPos pos,
            ObjectArrayList<Pair<ItemStack, BlockPos>> dropsBuffer,
            CallbackInfoReturnable<Integer> cir) {
        // Only the null check on this Faction is used; which Faction owns the chunk does not
        // matter here.
        Faction defender = factionfriction$claimedFaction(level, pos);
        if (defender == null) return; // config off, or not a claimed chunk — never touched
        if (!SelfManagedExplosionProtectionHandler.canDestroyClaimedBlock(level, pos, source)) {
            // Zero replaces the method's own int result and its destruction of the block; the drop
            // buffer is left untouched.
            cir.setReturnValue(0);
        }
    }

    /**
     * Unlike destroyOneBlock, nothing is asked of the handler here: every claimed block skips its
     * transformation, whoever caused the explosion.
     */
    @Inject(method = "transformBlockState",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void factionfriction$protectClaimedScorchRing(
            Level level, BlockPos pos, BlockState original, CallbackInfo ci) {
        // Config off, or not a claimed chunk: leave the block alone.
        if (factionfriction$claimedFaction(level, pos) == null) return;
        // Claimed chunk: skip the block transformation entirely.
        ci.cancel();
    }
}
