/*
 * Each server tick, this compares the player's chunk with the one stored in their persistent NBT.
 * Only on a change does it look up who claims the new chunk. It shows an action-bar message when
 * the player enters another faction's land, steps onto a different personal plot, or reaches
 * wilderness after being in claimed land. Three NBT keys carry state between ticks: last chunk,
 * last faction and last plot owner.
 */
package me.lanralio.factionfriction.event;

import java.util.UUID;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "factionfriction")
public class ChunkEnterHandler {

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // Runs every tick, but does almost nothing unless the player changed chunks.
        ChunkPos currentChunk = player.chunkPosition();
        net.minecraft.nbt.CompoundTag data = player.getPersistentData();
        // A missing key reads as 0, which is also the packed value of chunk (0,0). A player whose
        // first tick is in that chunk gets no lookup until they move.
        long lastChunkLong = data.getLong("ff_lastChunk");
        long currentChunkLong = currentChunk.toLong();

        if (lastChunkLong != currentChunkLong) {
            // The new chunk is stored before any lookup, so the lookup runs once per chunk change
            // even if an early return follows.
            data.putLong("ff_lastChunk", currentChunkLong);
            FactionManager manager = FactionManager.get(player.getServer());
            if (manager == null) return;

            Faction faction = manager.getFactionByChunk(player.level(), currentChunk);
            
            if (faction != null) {
                // Chunk is claimed. Check if it's a personal plot
                UUID plotOwner = faction.getChunkPlots().get(currentChunkLong);
                
                // Did we just enter a new faction, or did we just stumble into a different plot in our faction?
                UUID lastFactionId = data.hasUUID("ff_lastFaction") ? data.getUUID("ff_lastFaction") : null;
                // With no stored faction the id is null, equals is false, and the chunk counts as
                // a new faction.
                boolean enteredNewFaction = !faction.getId().equals(lastFactionId);
                
                UUID lastPlotOwner = data.hasUUID("ff_lastPlot") ? data.getUUID("ff_lastPlot") : null;
                // Objects.equals handles null on either side. Moving from a plot to an unplotted
                // chunk of the same faction counts as a change and repeats the territory message.
                boolean plotChanged = !java.util.Objects.equals(plotOwner, lastPlotOwner);

                if (enteredNewFaction || plotChanged) {
                    data.putUUID("ff_lastFaction", faction.getId());
                    if (plotOwner != null) {
                        data.putUUID("ff_lastPlot", plotOwner);
                    } else {
                        data.remove("ff_lastPlot");
                    }
                    
                    // Display the alert on the actionbar
                    Component msg;
                    if (plotOwner != null) {
                        String ownerName = SwitchyIdentity.name(player.getServer(), plotOwner);
                        msg = Component.translatable(
                            "msg.factionfriction.chunk_enter.entering_territory_with_plot",
                            faction.getName(),
                            ownerName);
                    } else {
                        msg = Component.translatable(
                            "msg.factionfriction.chunk_enter.entering_territory",
                            faction.getName());
                    }
                    
                    player.displayClientMessage(msg, true);
                }
            } else {
                // Chunk is Wilderness
                boolean wasInFaction = data.hasUUID("ff_lastFaction");
                // The wilderness message appears only when leaving claimed land. Moving between
                // wilderness chunks shows nothing.
                if (wasInFaction) {
                    data.remove("ff_lastFaction");
                    data.remove("ff_lastPlot");
                    player.displayClientMessage(
                            Component.translatable("msg.factionfriction.chunk_enter.entering_wilderness"),
                            true);
                }
            }
        }
    }
}
