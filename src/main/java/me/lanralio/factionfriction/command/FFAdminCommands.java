/*
 * Builds the /ffadmin command tree and runs each subcommand against the server's FactionManager.
 * The subcommands toggle a personal bypass tag, create or disband factions, force-end a war, print
 * a faction's status and war counters, and refresh every online player's team prefix. The root
 * requires permission level 2, and createfaction additionally level 3. Handlers that look up a
 * faction do so by name, report problems with sendFailure and return 0, and on success send
 * translatable messages and return 1; reloadprefixes instead returns how many players it
 * refreshed. Members are keyed by SwitchyIdentity ids, which both the creator check and
 * notifyFaction use.
 */
package me.lanralio.factionfriction.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.UUID;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.config.FFConfig;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.event.ChatEventHandler;
import me.lanralio.factionfriction.event.WarTickHandler;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.faction.WarData;
import me.lanralio.factionfriction.network.NotificationUtil;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class FFAdminCommands {

    /**
     * Name arguments use StringArgumentType.string(), so names containing spaces must be quoted,
     * while acronym and color use word() and take a single unquoted token. The creator must
     * resolve to one online player. The bypass branch calls getPlayerOrException, so running it
     * from the console or a command block ends in a command error before bypass runs.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.literal("ffadmin")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("bypass")
                                .executes(ctx -> bypass(ctx.getSource().getPlayerOrException())))

                        .then(Commands.literal("createfaction").requires(source -> source.hasPermission(3))
                                .then(Commands.argument("name", StringArgumentType.string())
                                        .then(Commands.argument("acronym", StringArgumentType.word())
                                                .then(Commands.argument("color", StringArgumentType.word())
                                                        .then(Commands.argument("creator", EntityArgument.player())
                                                                .executes(ctx -> createFaction(
                                                                        ctx.getSource(),
                                                                        StringArgumentType.getString(ctx, "name"),
                                                                        StringArgumentType.getString(ctx, "acronym"),
                                                                        StringArgumentType.getString(ctx, "color"),
                                                                        EntityArgument.getPlayer(ctx, "creator")
                                                                )))))))

                        .then(Commands.literal("disband")
                                .then(Commands.argument("name", StringArgumentType.string())
                                        .executes(ctx -> disband(
                                                ctx.getSource(),
                                                StringArgumentType.getString(ctx, "name")))))
                        .then(Commands.literal("stopwar")
                                .then(Commands.argument("name", StringArgumentType.string())
                                        .executes(ctx -> stopWar(
                                                ctx.getSource(),
                                                StringArgumentType.getString(ctx, "name")))))
                        .then(Commands.literal("stats")
                                .then(Commands.argument("name", StringArgumentType.string())
                                        .executes(ctx -> stats(
                                                ctx.getSource(),
                                                StringArgumentType.getString(ctx, "name")))))
                        .then(Commands.literal("history")
                                .then(Commands.argument("name", StringArgumentType.string())
                                        .executes(ctx -> history(
                                                ctx.getSource(),
                                                StringArgumentType.getString(ctx, "name")))))
                        .then(Commands.literal("reloadprefixes")
                                .executes(ctx -> reloadPrefixes(ctx.getSource())))
        );
    }

    /**
     * Flips the ff_bypass entity tag on the sender and reports the new state; running it twice
     * returns to the starting state. Entity tags are stored in the player's saved data, so the
     * setting outlasts a relog.
     */
    private static int bypass(ServerPlayer player) {
        if (player.getTags().contains("ff_bypass")) {
            player.removeTag("ff_bypass");
            NotificationUtil.send(player, Component.translatable("cmd.factionfriction.bypass_disabled"));
        } else {
            player.addTag("ff_bypass");
            NotificationUtil.send(player, Component.translatable("cmd.factionfriction.bypass_enabled"));
        }
        return 1;
    }

    /**
     * Checks cheap input rules before touching saved data: the trimmed name must be 1 to 32
     * characters, the uppercased acronym 1 to 5, and the color exactly six hex digits with no
     * leading # or 0x. Only then are server-wide rules checked, in order: faction limit, creator
     * already in a faction, name taken, acronym taken as a slug. Example: name "  Iron Pact ",
     * acronym " ip " and color "ff8800" become "Iron Pact", "IP" and 0xFF8800, which is 16746496.
     */
    private static int createFaction(CommandSourceStack source, String name, String acronym, String colorHex, ServerPlayer creator) {
        String trimmedName = name.trim();
        String normalizedAcronym = acronym.trim().toUpperCase();
        String normalizedColor = colorHex.trim();

        if (trimmedName.isEmpty()) {
            source.sendFailure(Component.translatable("msg.factionfriction.customize.name_empty"));
            return 0;
        }
        if (trimmedName.length() > 32) {
            source.sendFailure(Component.translatable("msg.factionfriction.customize.name_too_long"));
            return 0;
        }
        if (normalizedAcronym.isEmpty() || normalizedAcronym.length() > 5) {
            source.sendFailure(Component.translatable("msg.factionfriction.customize.acronym_length"));
            return 0;
        }
        if (!normalizedColor.matches("[0-9A-Fa-f]{6}")) {
            source.sendFailure(Component.translatable("cmd.factionfriction.create_faction.invalid_color"));
            return 0;
        }

        FactionManager manager = FactionManager.get(source.getServer());

        // A limit of zero or less disables the cap. With a limit of 10 and 10 existing factions,
        // the command is refused.
        int factionLimit = FFConfig.FACTION_LIMIT.get();
        if (factionLimit > 0 && manager.getFactionCount() >= factionLimit) {
            source.sendFailure(Component.translatable("msg.factionfriction.create_faction.limit_reached", factionLimit));
            return 0;
        }

        // The same SwitchyIdentity id is passed to createFaction below, so this membership check
        // and the key the faction is created with match.
        if (manager.getFactionByPlayer(SwitchyIdentity.id(creator)) != null) {
            source.sendFailure(Component.translatable("cmd.factionfriction.create_faction.creator_in_faction", creator.getGameProfile().getName()));
            return 0;
        }
        if (manager.isNameTaken(trimmedName)) {
            source.sendFailure(Component.translatable("msg.factionfriction.customize.name_taken"));
            return 0;
        }
        if (manager.isSlugTaken(normalizedAcronym)) {
            source.sendFailure(Component.translatable("msg.factionfriction.customize.acronym_taken", normalizedAcronym));
            return 0;
        }

        // Six hex digits top out at 0xFFFFFF, so parseInt cannot overflow, and the regex check
        // above rules out a parse exception.
        int color = Integer.parseInt(normalizedColor, 16);
        Faction faction = manager.createFaction(SwitchyIdentity.id(creator), trimmedName, normalizedAcronym, color);

        NotificationUtil.send(creator, Component.translatable("msg.factionfriction.create_faction.success",
                faction.getName(), faction.getSlug()));
        // These calls follow the manager's createFaction, so the creator's client sync and team
        // update happen once the faction exists. The creator gets a personal notice, while the
        // command source gets the logged success line below.
        ChatEventHandler.syncFactionToClient(creator);
        ChatEventHandler.updatePlayerTeam(creator);

        // Passing true lets the success line also be broadcast to other operators, subject to the
        // server's command feedback settings.
        source.sendSuccess(() -> Component.translatable("cmd.factionfriction.create_faction.success",
                faction.getName(), faction.getSlug(), creator.getGameProfile().getName()), true);
        return 1;
    }

    /**
     * The success message echoes the name as typed, not the stored faction name.
     */
    private static int disband(CommandSourceStack source, String name) {
        FactionManager manager = FactionManager.get(source.getServer());
        Faction faction = manager.getFactionByName(name);
        if (faction == null) {
            source.sendFailure(Component.translatable("cmd.factionfriction.faction_not_found"));
            return 0;
        }
        manager.disbandFaction(faction.getId(), source.getServer());
        source.sendSuccess(() -> Component.translatable("cmd.factionfriction.disbanded", name), true);
        return 1;
    }

    /**
     * A null enemyFactionId means the faction is not at war. If the enemy faction can no longer be
     * found, its name prints as the literal "Unknown" and only this faction's war state is reset.
     * Both resets happen before setDirty, so the next save includes both.
     */
    private static int stopWar(CommandSourceStack source, String name) {
        FactionManager manager = FactionManager.get(source.getServer());
        Faction faction = manager.getFactionByName(name);
        if (faction == null) {
            source.sendFailure(Component.translatable("cmd.factionfriction.faction_not_found"));
            return 0;
        }

        WarData war = faction.getWarData();
        if (war.enemyFactionId == null) {
            source.sendFailure(Component.translatable("cmd.factionfriction.not_in_war", name));
            return 0;
        }

        Faction enemy = manager.getFactionById(war.enemyFactionId);
        String enemyName = enemy != null ? enemy.getName() : "Unknown";

        war.reset();
        if (enemy != null) enemy.getWarData().reset();
        manager.setDirty();

        source.sendSuccess(() -> Component.translatable("cmd.factionfriction.force_stopped_war", name, enemyName), true);

        // Notify online members of both factions
        MinecraftServer server = source.getServer();
        notifyFaction(server, faction, Component.translatable("cmd.factionfriction.admin_force_stopped_notify"));
        if (enemy != null)
            notifyFaction(server, enemy, Component.translatable("cmd.factionfriction.admin_force_stopped_notify"));

        // Clear the war HUD on the clients of both factions
        if (enemy != null) {
            WarTickHandler.sendHudClear(server, faction, enemy);
        } else {
            // With no enemy faction available, this faction is passed for both sides of
            // sendHudClear.
            WarTickHandler.sendHudClear(server, faction, faction);
        }

        return 1;
    }

    /**
     * Prints status lines without broadcasting. Phase flags are checked in a fixed order:
     * isJustifying outranks the rest, and a war with both isRaidActive and isWarActive set reports
     * as a raid. When no flag is set, the war shows as pending. The attack chunk line is checked
     * separately and can appear under any phase.
     */
    private static int stats(CommandSourceStack source, String name) {
        FactionManager manager = FactionManager.get(source.getServer());
        Faction faction = manager.getFactionByName(name);
        if (faction == null) {
            source.sendFailure(Component.translatable("cmd.factionfriction.faction_not_found"));
            return 0;
        }

        source.sendSuccess(() -> Component.translatable("cmd.factionfriction.stats_header", name), false);
        source.sendSuccess(() -> Component.translatable("cmd.factionfriction.stats_tier", faction.getTier().name()), false);
        source.sendSuccess(() -> Component.translatable("cmd.factionfriction.stats_members", faction.getMembers().size()), false);
        source.sendSuccess(() -> Component.translatable("cmd.factionfriction.stats_claims", faction.getClaimCount()), false);
        source.sendSuccess(() -> Component.translatable("cmd.factionfriction.stats_capital", faction.hasCapital()), false);

        WarData war = faction.getWarData();
        if (war.enemyFactionId != null) {
            Faction enemy = manager.getFactionById(war.enemyFactionId);
            String enemyName = enemy != null ? enemy.getName() : "Unknown";

            if (war.isJustifying) {
                source.sendSuccess(() -> Component.translatable("cmd.factionfriction.war_status_justifying", enemyName), false);
            } else if (war.isRaidActive) {
                source.sendSuccess(() -> Component.translatable("cmd.factionfriction.war_status_raid_active", enemyName), false);
            } else if (war.isWarActive) {
                source.sendSuccess(() -> Component.translatable("cmd.factionfriction.war_status_war_active", enemyName), false);
            } else {
                source.sendSuccess(() -> Component.translatable("cmd.factionfriction.war_status_pending", enemyName), false);
            }

            if (war.isAttackActive) {
                source.sendSuccess(() -> Component.translatable("cmd.factionfriction.stats_attack_chunk", war.attackChunkX, war.attackChunkZ), false);
            }
        } else {
            source.sendSuccess(() -> Component.translatable("cmd.factionfriction.war_status_peaceful"), false);
        }

        return 1;
    }

    /**
     * Prints the kills, playersKilled, landGained and landLost counters straight from the
     * faction's WarData. It needs no active war and does not broadcast.
     */
    private static int history(CommandSourceStack source, String name) {
        FactionManager manager = FactionManager.get(source.getServer());
        Faction faction = manager.getFactionByName(name);
        if (faction == null) {
            source.sendFailure(Component.translatable("cmd.factionfriction.faction_not_found"));
            return 0;
        }

        WarData war = faction.getWarData();
        source.sendSuccess(() -> Component.translatable("cmd.factionfriction.history_header", name), false);
        source.sendSuccess(() -> Component.translatable("cmd.factionfriction.history_kills", war.kills), false);
        source.sendSuccess(() -> Component.translatable("cmd.factionfriction.history_players_killed", war.playersKilled), false);
        source.sendSuccess(() -> Component.translatable("cmd.factionfriction.history_land_gained", war.landGained), false);
        source.sendSuccess(() -> Component.translatable("cmd.factionfriction.history_land_lost", war.landLost), false);

        return 1;
    }

    /**
     * Only members online right now are reached. Ids for which SwitchyIdentity.online yields null
     * are skipped, and nothing is queued for them.
     */
    private static void notifyFaction(MinecraftServer server, Faction faction, Component message) {
        for (UUID id : faction.getMembers().keySet()) {
            ServerPlayer p = SwitchyIdentity.online(server, id);
            if (p != null) NotificationUtil.send(p, message);
        }
    }

    /**
     * Re-applies the team prefix for each online player in one pass and returns that count as the
     * command result, so an empty server yields 0.
     */
    private static int reloadPrefixes(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        int count = 0;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            ChatEventHandler.updatePlayerTeam(player);
            count++;
        }
        // The lambda needs an effectively final copy because count changes inside the loop.
        int finalCount = count;
        source.sendSuccess(() -> Component.translatable("cmd.factionfriction.reloaded_prefixes", finalCount), true);
        return count;
    }
}
