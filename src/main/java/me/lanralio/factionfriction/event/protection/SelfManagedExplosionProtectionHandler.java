package me.lanralio.factionfriction.event.protection;

import me.lanralio.factionfriction.compat.goety.GoetyClaimCompat;
import me.lanralio.factionfriction.compat.sable.SableShipCompat;
import me.lanralio.factionfriction.config.FFConfig;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.util.WarOperationUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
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
        SableShipCompat.ShipClaim shipClaim = SableShipCompat.findClaim(manager, level, pos);
        if (shipClaim.subLevel()) {
            if (shipClaim.faction() == null || shipClaim.worldChunk() == null) return true;
            Faction landFaction = manager.getFactionByChunk(level, shipClaim.worldChunk());
            // A ship block is protected only while its own faction owns the world chunk under it and
            // that chunk is not under an active attack. Any other owner, or no owner, leaves it
            // destructible.
            return landFaction == null || !landFaction.getId().equals(shipClaim.faction().getId())
                    || WarOperationUtil.findActiveOperationForChunk(manager, landFaction.getId(), shipClaim.worldChunk().toLong()) != null;
        }
        // Any faction's claim blocks explosion damage here unless the chunk is under an active
        // attack; several hooks pass no source, so the shooter's faction is not asked.
        ChunkPos chunk = new ChunkPos(pos);
        Faction owner = manager.getFactionByChunk(level, chunk);
        return owner == null || WarOperationUtil.findActiveOperationForChunk(manager, owner.getId(), chunk.toLong()) != null;
    }

    public static boolean canDestroyClaimedBlockWithoutSource(Level level, BlockPos pos) {
        return canDestroyClaimedBlock(level, pos, null);
    }
}
