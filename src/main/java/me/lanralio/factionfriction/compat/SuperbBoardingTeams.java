/*
 * Maps players on server levels onto faction-based teams for boarding checks. `team` returns one
 * synthetic `PlayerTeam` per faction per scoreboard, cached weakly, and falls back to the entity's
 * own team when it has no faction. `same` wraps an existing equality predicate so that players are
 * compared by faction id. Both rely on `faction`, which yields null for non-players and outside
 * `ServerLevel`.
 */
package me.lanralio.factionfriction.compat;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiPredicate;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

public final class SuperbBoardingTeams {
 /**
  * The `WeakHashMap` drops entries for scoreboards no longer referenced elsewhere. The
  * `WeakReference` values let an unused team be collected, after which `team` builds a new one
  * with the same name.
  */
 private static final Map<Scoreboard, Map<UUID, WeakReference<PlayerTeam>>> TEAMS = new WeakHashMap<>();

 public static PlayerTeam team(Entity entity) {
  Faction faction = faction(entity);
  if (faction == null) return entity.getTeam();
  Scoreboard scoreboard = entity.level().getScoreboard();
  Map<UUID, WeakReference<PlayerTeam>> teams = TEAMS.computeIfAbsent(scoreboard, ignored -> new HashMap<>());
  WeakReference<PlayerTeam> reference = teams.get(faction.getId());
  PlayerTeam team = reference == null ? null : reference.get();
  if (team == null) {
   team = new PlayerTeam(scoreboard, "ff_board_" + faction.getId());
   teams.put(faction.getId(), new WeakReference<>(team));
  }
  return team;
 }

 public static boolean same(BiPredicate<Object, Object> original, Object first, Object second) {
  if (first instanceof Player a && second instanceof Player b && a.level() instanceof ServerLevel) {
   Faction left = faction(a);
   Faction right = faction(b);
   // Once either player has a faction, faction ids alone decide: a faction member and a
   // factionless player never match. Only two factionless players fall through to the original
   // predicate.
   if (left != null || right != null) return left != null && right != null && left.getId().equals(right.getId());
  }
  return original.test(first, second);
 }

 private static Faction faction(Entity entity) {
  if (entity instanceof Player && entity.level() instanceof ServerLevel level) {
   return FactionManager.get(level.getServer()).getFactionByPlayer(SwitchyIdentity.id(entity));
  }
  return null;
 }
}
