/*
 * Right-clicking the siren pole with an emerald block asks FactionManager to complete the ritual.
 * On success it consumes the block outside creative mode, plays a morse sound, and starts a
 * countdown. When the countdown ends, the server tick handler strikes lightning at the pending
 * winner, awards an advancement, and marks the reward delivered. The countdown is one static
 * counter shared by all players and levels, so a second ritual restarts it. The winner is held in
 * the manager, so an offline winner is retried on every tick until they are online.
 */
package me.lanralio.factionfriction.event;

import java.util.UUID;

import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.registry.ModBlocks;
import me.lanralio.factionfriction.registry.ModSounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "factionfriction")
public final class RitualEventHandler {
    // Length of the morse sound in ticks (17.5 seconds); the lightning strikes once it has played.
    private static final int MORSE_DURATION_TICKS = 350;
    /**
     * Not saved; after a restart it starts at 0, so a pending winner is handled on the first tick.
     */
    private static int ticksUntilStrike = 0;

    // Prevent instantiation — this is an all-static utility class.
    private RitualEventHandler() {}

    /**
     * HIGHEST priority makes this run before lower-priority handlers of the same click, which then
     * see it cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickPole(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().isClientSide()) return;
        if (event.getLevel().getBlockState(event.getPos()).getBlock() != ModBlocks.SIREN_POLE.get()) return;
        if (!event.getItemStack().is(Items.EMERALD_BLOCK)) return;

        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        FactionManager manager = FactionManager.get(player.getServer());
        // When the manager refuses, nothing is consumed and the click proceeds normally.
        if (!manager.completeRitual(me.lanralio.factionfriction.compat.switchy.SwitchyIdentity.id(player))) {
            return;
        }

        if (!player.getAbilities().instabuild) {
            event.getItemStack().shrink(1);
        }

        // Cancelling with SUCCESS reports the click as handled, so the block's normal use does not
        // also run.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        // Play from the block pos for everyone nearby
        net.minecraft.core.BlockPos pos = event.getPos();
        // A null player sends the sound to everyone nearby, the clicker included. Volume 4.0
        // widens the range at which it can be heard.
        event.getLevel().playSound(null, pos, ModSounds.RITUAL_MORSE.get(), SoundSource.BLOCKS, 4.0f, 1.0f);
        // 350 ticks at 20 ticks per second is 17.5 seconds.
        ticksUntilStrike = MORSE_DURATION_TICKS;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Once the counter is 0, finishRitual runs every tick; it returns at once when no winner
        // is pending.
        if (ticksUntilStrike > 0) {
            ticksUntilStrike--;
        } else {
            finishRitual(event.getServer());
        }
    }

    private static void finishRitual(MinecraftServer server) {
        FactionManager manager = FactionManager.get(server);
        UUID winnerId = manager.getPendingRitualWinner();

        if (winnerId == null) return;

        ServerPlayer player = me.lanralio.factionfriction.compat.switchy.SwitchyIdentity.online(server, winnerId);
        // The winner stays pending and is retried on the next tick.
        if (player == null) return; // Offline, still pending

        ServerLevel level = player.serverLevel();

        // Spawn lightning on their head
        LightningBolt lightning = EntityType.LIGHTNING_BOLT.create(level);
        // Entity creation can return null; the advancement is still granted.
        if (lightning != null) {
            lightning.moveTo(player.getX(), player.getY(), player.getZ());
            level.addFreshEntity(lightning);
        }

        // Grant advancement
        var advancementHolder = server.getAdvancements().get(ResourceLocation.fromNamespaceAndPath("factionfriction", "goofy_eggs"));
        if (advancementHolder != null) {
            player.getAdvancements().award(advancementHolder, "ritual");
        }

        // Only reached with the winner online, so the reward is never marked delivered for an
        // absent player.
        manager.markRitualRewardDelivered();
    }
}
