/*
 * Runs the mod's periodic server work: each post-tick event bumps a counter, and every twentieth
 * one calls process. Process polls identities, ship observers and shops, syncs teammate maps, then
 * walks a snapshot of factions to age them, expire rallies, push siren state and advance raid
 * operations. Every fifth pass it also broadcasts claim changes to the map. Siren packets go out
 * only when a faction's attack flag differs from the broadcast state stored on that faction.
 */
package me.lanralio.factionfriction.event;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.lanralio.factionfriction.compat.map.TeammateMapSync;
import me.lanralio.factionfriction.compat.sable.SableShipCompat;
import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.compat.xaero.XaeroClaimSync;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.network.FFNetwork;
import me.lanralio.factionfriction.network.PacketSirenAutoStateChange;
import me.lanralio.factionfriction.shop.ShopService;
import me.lanralio.factionfriction.util.OperationTickService;
import me.lanralio.factionfriction.util.WarNetworkUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "factionfriction")
public class WarTickHandler {
    // --- TICK COUNTER ---
    private static int tickCounter = 0;
    /**
     * Counts process passes, not ticks: at 20 ticks per pass, 5 passes make the 100 ticks noted
     * below.
     */
    private static int mapSyncCounter = 0;

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        tickCounter++;
        // From 0, the twentieth event brings the counter to 20 and falls through, so process runs
        // once per 20 events.
        if (tickCounter < 20) return;
        tickCounter = 0;

        process(event.getServer());
    }

    private static void process(MinecraftServer server) {
        SwitchyIdentity.poll(server);
        SableShipCompat.registerRemovalObservers(server);
        ShopService.tick(server);

        FactionManager manager = FactionManager.get(server);
        TeammateMapSync.sync(server);
        // The snapshot keeps iteration stable if the faction map changes during the loop.
        List<Faction> currentFactions = new ArrayList<>(manager.getFactions().values());

        for (Faction faction : currentFactions) {
            var liveFaction = manager.getFactionById(faction.getId());
            // Skips a faction that is no longer the registered instance for its id, for example
            // one removed earlier in this pass.
            if (liveFaction != faction) continue;

            faction.addAgeTicks(20);
            // Age grows by 20 per pass, so this modulo hits zero once every 60 passes and saves
            // are flagged only then, not every pass.
            if (faction.getAgeTicks() % 1200 == 0) {
                manager.setDirty();
            }

            long now = System.currentTimeMillis();
            // The expiry is in wall-clock milliseconds; a value of 0 or below means there is no
            // rally to expire.
            if (faction.getRallyExpireTime() > 0 && now > faction.getRallyExpireTime()) {
                faction.setRally(0, 0, 0, "", 0);
                manager.setDirty();
            }

            syncSirens(server, faction);

            // --- RAID MACHINE ---
            OperationTickService.tick(server, manager, faction);
        }

        // --- XAERO MAP SYNC (fires every 5s = 100 ticks) ---
        mapSyncCounter++;
        if (mapSyncCounter >= 5) {
            mapSyncCounter = 0;
            XaeroClaimSync.broadcastIfChanged(server);
        }
    }

    // --- SIREN ACTIVATION SYNC ---
    private static void syncSirens(MinecraftServer server, Faction faction) {
        if (faction.getSirenPositions().isEmpty()) return;

        boolean shouldStart = faction.getWarData().isAttackActive;
        // Returning on an unchanged state means members get one packet per transition. A member
        // offline at that moment gets none until the next change.
        if (shouldStart == faction.getLastSirenBroadcastState()) return;
        faction.setLastSirenBroadcastState(shouldStart);

        List<BlockPos> positions = new ArrayList<>();
        // Siren positions are stored as packed longs and decoded with BlockPos.of.
        for (Long l : faction.getSirenPositions()) {
            positions.add(BlockPos.of(l));
        }

        PacketSirenAutoStateChange packet = new PacketSirenAutoStateChange(positions, shouldStart);
        for (UUID uuid : faction.getMembers().keySet()) {
            ServerPlayer player = SwitchyIdentity.online(server, uuid);
            if (player != null) FFNetwork.sendToPlayer(player, packet);
        }
    }

    // --- NETWORK HELPERS ---
    public static void sendHudClear(MinecraftServer server, Faction attacker, Faction defender) {
        // Only online members of each side are reached; offline ones are skipped.
        for (UUID uuid : attacker.getMembers().keySet()) {
            ServerPlayer p = SwitchyIdentity.online(server, uuid);
            if (p != null) WarNetworkUtil.clearHud(p);
        }
        for (UUID uuid : defender.getMembers().keySet()) {
            ServerPlayer p = SwitchyIdentity.online(server, uuid);
            if (p != null) WarNetworkUtil.clearHud(p);
        }
    }
}
