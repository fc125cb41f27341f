package me.lanralio.factionfriction.event.protection;

import me.lanralio.factionfriction.compat.create.CreateClaimProtection;
import me.lanralio.factionfriction.compat.goety.GoetyClaimCompat;
import me.lanralio.factionfriction.config.FFConfig;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.util.WarOperationUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Decides whether a block may be destroyed by an explosion with respect to faction claims.
 */
public class SelfManagedExplosionProtectionHandler {

    /**
     * Returns true when the block may be destroyed: always with the modded explosion protection
     * switched off. A null source skips the bypass check and uses the claim rules alone.
     */
    public static boolean canDestroyClaimedBlock(Level level, BlockPos pos, Entity source) {
        // Sources that bypass claim protection may always destroy blocks.
        if (!FFConfig.ENABLE_SELF_MANAGED_EXPLOSION_PROTECTION.get() || GoetyClaimCompat.bypassesClaimProtection(source)) return true;
        // On the client, or when the manager is missing, destruction is allowed and the claim
        // rules are left to the server.
        if (!(level instanceof ServerLevel serverLevel)) return true;

        FactionManager manager = FactionManager.get(serverLevel.getServer());
        if (manager == null) return true;
        // A claimed block, or a ship block while the ship's faction owns the world chunk under it,
        // is spared unless that chunk is under an active attack; several hooks pass no source, so
        // the shooter's faction is not asked.
        CreateClaimProtection.ProtectedTarget target = CreateClaimProtection.findProtectedTarget(manager, level, pos);
        return target == null || WarOperationUtil.findActiveOperationForChunk(manager, target.faction().getId(), target.chunk().toLong()) != null;
    }

    public static boolean canDestroyClaimedBlockWithoutSource(Level level, BlockPos pos) {
        return canDestroyClaimedBlock(level, pos, null);
    }
}
