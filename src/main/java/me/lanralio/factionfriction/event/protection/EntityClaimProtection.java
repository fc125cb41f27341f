package me.lanralio.factionfriction.event.protection;

import me.lanralio.factionfriction.compat.goety.GoetyClaimCompat;
import me.lanralio.factionfriction.compat.sable.SableShipCompat;
import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.config.FFConfig;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.util.WarOperationUtil;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;

/**
 * Entity-type protection rules for faction chunks.
 */
public final class EntityClaimProtection {
    private EntityClaimProtection() {}

    /**
     * Verdict for a single entity-damage event. Returns true if the event should be
     * cancelled (no damage applied). Returns false to let the rest of the pipeline
     * decide (or to explicitly allow environmental damage on item piles).
     */
    public static boolean shouldCancelDamage(Entity target, DamageSource source) {
        // When this protection is switched off, no entity damage is cancelled by this class.
        if (!FFConfig.PROTECT_VEHICLES_FROM_DAMAGE_IN_CLAIMS.get()) return false;
        if (GoetyClaimCompat.bypassesClaimProtection(target)
                || GoetyClaimCompat.bypassesClaimProtection(source.getEntity())
                || GoetyClaimCompat.bypassesClaimProtection(source.getDirectEntity())) return false;

        // Optional: keep dropped-item piles inside claims destructible by the environment
        // (lava, cacti, fire).
        if (target instanceof ItemEntity && FFConfig.ALLOW_DROPPED_ITEM_ENVIRONMENTAL_DAMAGE_IN_CLAIMS.get()
                && (source.is(DamageTypes.LAVA)
                || source.is(DamageTypes.CACTUS)
                || source.is(DamageTypes.IN_FIRE)
                || source.is(DamageTypes.ON_FIRE)
                || source.is(DamageTypes.HOT_FLOOR))) return false;

        // Players and hostile mobs are not protected here.
        if (target instanceof Player) return false;
        if (target instanceof Enemy) return false;

        // Protection applies only on the server side. Client levels always fall through.
        if (!(target.level() instanceof ServerLevel level)) return false;
        FactionManager manager = FactionManager.get(level.getServer());
        if (manager == null) return false;

        SableShipCompat.ShipClaim shipClaim = SableShipCompat.findClaim(manager, target);
        // Ships only count as "in claim" if their projected world chunk is under a claim.
        ChunkPos pos;
        Faction faction;
        // An entity on a ship sub-level is protected only if the ship's faction also owns the
        // world chunk under it. A ship alone does not count as a claim.
        if (shipClaim.subLevel()) {
            faction = shipClaim.faction();
            pos = shipClaim.worldChunk();
            if (faction == null || pos == null) return false;
            // Also require the world chunk to actually be claimed by the same faction.
            Faction actualOwner = manager.getFactionByChunk(level, pos);
            if (actualOwner == null || !actualOwner.getId().equals(faction.getId())) return false;
        } else {
            // Entities that are not on a ship use the claim of the chunk they currently stand in.
            pos = new ChunkPos(target.blockPosition());
            faction = manager.getFactionByChunk(level, pos);
            if (faction == null) return false;
        }

        // Raid active on this chunk — every interaction is allowed.
        if (WarOperationUtil.findActiveOperationForChunk(manager, faction.getId(), pos.toLong()) != null) return false;

        // Only damage caused by a player can be let through by the checks below. Mob,
        // environmental and sourceless damage in a claim without a raid is cancelled.
        Entity attacker = source.getEntity();
        if (attacker instanceof ServerPlayer player) {
            // The "ff_bypass" entity tag exempts a player from this protection.
            if (player.getTags().contains("ff_bypass")) return false;
            Faction attackerFaction = manager.getFactionByPlayer(SwitchyIdentity.id(player));
            if (attackerFaction != null
                    && attackerFaction.getId().equals(faction.getId())) return false;
            if (WarOperationUtil.canPlayerBypassClaim(manager, attackerFaction, SwitchyIdentity.id(player), faction, pos.toLong())) return false;
        }

        // Reaching this point means a protected, non-hostile, non-player entity in claimed land
        // took damage from something with no bypass.
        return true;
    }
}
