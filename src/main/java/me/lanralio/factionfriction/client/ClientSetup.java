/*
 * Runs the client's per-tick work after each client tick: key handling first, then the optional
 * map integration's tick.
 */
package me.lanralio.factionfriction.client;

import me.lanralio.factionfriction.compat.map.OptionalMapCompat;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "factionfriction", value = Dist.CLIENT)
public class ClientSetup {

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        KeybindHandler.onClientTick();
        OptionalMapCompat.tick();
    }
}
