/*
 * Registers the player-only `/ff` command tree (shop, begin_the_ritual, claim_ship, accept) and
 * the `/fc` faction chat command with Brigadier. Each executor returns 1 on success and 0 on
 * failure, converting boolean results where the callee returns one. `claimShip` runs its checks in
 * a fixed order: Sable present, caller in a faction, caller on a ship, ship unclaimed, faction
 * under its ship limit. Each failed check sends its own translated notice and stops before
 * `FactionManager.claimShip` is reached.
 */
package me.lanralio.factionfriction.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.UUID;

import me.lanralio.factionfriction.compat.sable.SableShipCompat;
import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.config.FFConfig;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.network.NotificationUtil;
import me.lanralio.factionfriction.network.PacketAcceptInvite;
import me.lanralio.factionfriction.network.PacketFactionChat;
import me.lanralio.factionfriction.shop.ShopService;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class FFCommands {
 private FFCommands() {}

 public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
  // Every `requires` filter admits only `ServerPlayer` sources, so console and command-block
  // sources never see these subcommands, and `getPlayerOrException` in the executors has a player
  // to return.
  dispatcher.register(
   Commands.literal("ff")
    .then(Commands.literal("shop").requires(source -> source.getEntity() instanceof ServerPlayer).executes(context -> ShopService.create(context.getSource().getPlayerOrException())))
    .then(Commands.literal("begin_the_ritual").requires(source -> source.getEntity() instanceof ServerPlayer).executes(context -> beginRitual(context.getSource().getPlayerOrException())))
    .then(Commands.literal("claim_ship").requires(source -> source.getEntity() instanceof ServerPlayer).executes(context -> claimShip(context.getSource().getPlayerOrException())))
    .then(Commands.literal("accept").requires(source -> source.getEntity() instanceof ServerPlayer).executes(context -> PacketAcceptInvite.accept(context.getSource().getPlayerOrException()) ? 1 : 0))
  );

  // `greedyString` takes the rest of the input, spaces included, so `/fc hello all` passes "hello
  // all" as one message; `/fc` with no text has no executor on the literal and is rejected by
  // Brigadier.
  dispatcher.register(
   Commands.literal("fc").requires(source -> source.getEntity() instanceof ServerPlayer)
    .then(Commands.argument("message", StringArgumentType.greedyString())
     .executes(context -> PacketFactionChat.send(context.getSource().getPlayerOrException(), StringArgumentType.getString(context, "message")) ? 1 : 0))
  );
 }

 private static int beginRitual(ServerPlayer player) {
  FactionManager manager = FactionManager.get(player.getServer());
  // A false result from `FactionManager.beginRitual` is reported with the "completed" message and
  // returns 0; only a true result counts as begun.
  if (!manager.beginRitual(SwitchyIdentity.id(player))) {
   NotificationUtil.send(player, Component.translatable("cmd.factionfriction.ritual.completed"));
   return 0;
  }
  NotificationUtil.send(player, Component.translatable("cmd.factionfriction.ritual.begun"));
  return 1;
 }

 private static int claimShip(ServerPlayer player) {
  if (!SableShipCompat.isAvailable()) {
   NotificationUtil.send(player, Component.translatable("cmd.factionfriction.claim_ship.sable_missing"));
   return 0;
  }

  FactionManager manager = FactionManager.get(player.getServer());
  // Faction membership is looked up by the `SwitchyIdentity` id rather than the raw player UUID,
  // the same key later passed to `claimShip`.
  Faction faction = manager.getFactionByPlayer(SwitchyIdentity.id(player));
  if (faction == null) {
   NotificationUtil.send(player, Component.translatable("cmd.factionfriction.claim_ship.not_in_faction"));
   return 0;
  }

  UUID shipId = SableShipCompat.findPlayerShip(player);
  if (shipId == null) {
   NotificationUtil.send(player, Component.translatable("cmd.factionfriction.claim_ship.not_on_ship"));
   return 0;
  }

  // The claim found by `findClaim` is checked first and the manager's ship registry is the
  // fallback, so either source can block the claim; the message then says whether the owner is the
  // caller's own faction or another one, named.
  Faction owner = SableShipCompat.findClaim(manager, player).faction();
  if (owner == null) owner = manager.getFactionByShip(shipId);
  if (owner != null) {
   if (owner.getId().equals(faction.getId())) NotificationUtil.send(player, Component.translatable("cmd.factionfriction.claim_ship.already_claimed"));
   else NotificationUtil.send(player, Component.translatable("cmd.factionfriction.claim_ship.claimed_by_other", owner.getName()));
   return 0;
  }

  int limit = FFConfig.MAX_CLAIMED_SHIPS_PER_FACTION.get();
  // A limit of 0 or below disables the cap; with a limit of 3, a faction already holding 3 ships
  // is refused a fourth.
  if (limit > 0 && manager.getFactionShipCount(faction.getId()) >= limit) {
   NotificationUtil.send(player, Component.translatable("cmd.factionfriction.claim_ship.limit_reached", limit));
   return 0;
  }

  manager.claimShip(shipId, faction.getId(), SwitchyIdentity.id(player));
  NotificationUtil.send(player, Component.translatable("cmd.factionfriction.claim_ship.success", faction.getName()));
  return 1;
 }
}
