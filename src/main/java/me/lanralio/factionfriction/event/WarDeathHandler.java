/*
 * Counts player kills between factions at war. When both killer and victim are players in
 * factions, and the victim's faction has the killer's faction as its enemy with a war or raid
 * active, the killer's faction gains a kill and both factions' playersKilled rise. The manager is
 * then marked dirty and the killer's client is resynced.
 */
package me.lanralio.factionfriction.event;

import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.faction.WarData;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

@EventBusSubscriber(modid = "factionfriction")
public class WarDeathHandler {

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer victim)) return;
        if (!(event.getSource().getEntity() instanceof ServerPlayer killer)) return;

        FactionManager manager = FactionManager.get(victim.getServer());
        Faction vFaction = manager.getFactionByPlayer(me.lanralio.factionfriction.compat.switchy.SwitchyIdentity.id(victim));
        Faction kFaction = manager.getFactionByPlayer(me.lanralio.factionfriction.compat.switchy.SwitchyIdentity.id(killer));

        if (vFaction == null || kFaction == null) return;

        WarData vWar = vFaction.getWarData();
        WarData kWar = kFaction.getWarData();

        // Only track if there is an active war between these two
        if (vWar.enemyFactionId != null && vWar.enemyFactionId.equals(kFaction.getId())) {
            if (vWar.isWarActive || vWar.isRaidActive) {
                // Increment kill counter for the killer's faction
                kWar.kills++;
                
                // Increment individual counters
                kWar.playersKilled++;
                // Each qualifying kill raises playersKilled on both sides, while kills rises only
                // for the killer's faction.
                vWar.playersKilled++;
                
                // Marks the changed counters for saving.
                manager.setDirty();
                
                // Sync to killer
                ChatEventHandler.syncFactionToClient(killer);
            }
        }
    }
}
