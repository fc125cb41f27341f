// Stand-in for the game's MultiPlayerGameMode: the client's side of a player's clicks; a click the
// client does not cancel goes on to the server player's game mode.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class MultiPlayerGameMode {
    /** The player right-clicks a block: RightClickBlock on the client first, then on the server. */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, hit.getBlockPos()));
        if (event.isCanceled()) return event.getCancellationResult();
        ServerPlayer serverPlayer = player.connection.getServerPlayer();
        return serverPlayer.gameMode.useItemOn(serverPlayer, serverPlayer.serverLevel(), serverPlayer.getItemInHand(hand), hand, hit);
    }
}
