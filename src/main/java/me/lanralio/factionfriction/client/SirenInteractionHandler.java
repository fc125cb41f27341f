/*
 * On the client, turns a right-click on any siren block into opening the siren control screen for
 * that block's position.
 */
package me.lanralio.factionfriction.client;

import me.lanralio.factionfriction.block.SirenBlock;
import me.lanralio.factionfriction.client.screen.SirenControlScreen;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "factionfriction", value = Dist.CLIENT)
public class SirenInteractionHandler {

    @SubscribeEvent
    public static void onRightClickSiren(PlayerInteractEvent.RightClickBlock event) {
        // The same event also fires on the server; only the client side is handled here.
        if (!event.getLevel().isClientSide()) return;

        if (event.getLevel().getBlockState(event.getPos()).getBlock() instanceof SirenBlock) {

            // Cancelling stops the normal block use from going ahead on this side.
            event.setCanceled(true);

            Minecraft.getInstance().setScreen(new SirenControlScreen(event.getPos()));
        }
    }
}
