/*
 * When a faction member breaks a block, this scans every faction's active non-raid operation for
 * one where WarOperationUtil lets this player attack this chunk. It credits one broken block to
 * that chunk's attack and notifies the player when the count reaches the configured requirement.
 * Breakers with no faction are ignored.
 */
package me.lanralio.factionfriction.event;

import me.lanralio.factionfriction.config.FFConfig;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.faction.OperationAttack;
import me.lanralio.factionfriction.faction.OperationData;
import me.lanralio.factionfriction.util.WarOperationUtil;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;

@EventBusSubscriber(modid = "factionfriction")
public class WarBlockHandler {

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer serverPlayer)) return;
        
        FactionManager manager = FactionManager.get(serverPlayer.getServer());
        if (manager == null) return;

        Faction playerFaction = manager.getFactionByPlayer(me.lanralio.factionfriction.compat.switchy.SwitchyIdentity.id(serverPlayer));
        if (playerFaction == null) return;

        ChunkPos breakChunk = new ChunkPos(event.getPos());
        
        // Check every faction's active (non-raid) operation that this player may attack in
        for (Faction attacker : manager.getFactions().values()) {
            OperationData op = attacker.getWarData().activeOperation;
            if (op == null || op.raid) continue;
            
            if (WarOperationUtil.canPlayerAttack(op, playerFaction.getId(),
                    me.lanralio.factionfriction.compat.switchy.SwitchyIdentity.id(serverPlayer), breakChunk.toLong())) {
                // A permitted chunk with no attack record is skipped, and the next faction's
                // operation is tried.
                OperationAttack attack = op.getAttack(breakChunk.toLong());
                if (attack == null) {
                    continue;
                }
                int before = attack.blocksBroken;
                // When the credit is refused, the next operation is tried instead of stopping.
                if (!WarOperationUtil.addBlockCredit(manager, op, breakChunk.toLong(), 1)) {
                    continue;
                }
                // Fires only on the crossing. With 50 required, going from 49 to 50 notifies; a
                // later break from 50 to 51 fails the before check, so there is no repeat.
                if (before < FFConfig.ATTACK_BLOCKS_REQUIRED.get()
                        && attack.blocksBroken == FFConfig.ATTACK_BLOCKS_REQUIRED.get()) {
                    me.lanralio.factionfriction.network.NotificationUtil.send(
                            serverPlayer,
                            Component.translatable("msg.factionfriction.warblock.breach"));
                }
                // A single block is credited to at most one operation.
                break;
            }
        }
    }
}
