/*
 * On login, this clears a leftover bypass tag and sends the player a snapshot of their faction. It
 * then puts them on a scoreboard team whose prefix and colour show that faction, sends a war
 * status line, and pushes claim data for the map overlay. On logout, the player's "ff_" team is
 * dismantled. updatePlayerTeam and syncFactionToClient are public so other handlers can refresh a
 * player after faction state changes, as WarDeathHandler does after a kill. Each player gets a
 * team of their own, named from their UUID, and the "ff_" prefix marks the only teams this code
 * ever removes.
 */
package me.lanralio.factionfriction.event;

import java.util.List;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.compat.xaero.XaeroClaimSync;
import me.lanralio.factionfriction.config.FFConfig;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.faction.FactionRank;
import me.lanralio.factionfriction.faction.FactionTier;
import me.lanralio.factionfriction.faction.OperationData;
import me.lanralio.factionfriction.faction.WarData;
import me.lanralio.factionfriction.network.FFNetwork;
import me.lanralio.factionfriction.network.PacketSyncFaction;
import me.lanralio.factionfriction.util.WarOperationUtil;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "factionfriction")
public class ChatEventHandler {

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Clear bypass tag on login so it doesn't linger
            if (player.getTags().contains("ff_bypass")) {
                player.removeTag("ff_bypass");
                player.sendSystemMessage(Component.translatable("msg.factionfriction.chat.bypass_cleared_on_login"));
            }
            
            syncFactionToClient(player);
            updatePlayerTeam(player);
            
            // Notify on login if at war
            sendLoginWarAlerts(player);

            // Push claim state so Xaero's map shows Faction Friction overlays immediately.
            XaeroClaimSync.sendTo(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        var server = player.getServer();
        if (server == null) return;
        Scoreboard scoreboard = server.getScoreboard();
        PlayerTeam team = scoreboard.getPlayersTeam(player.getName().getString());
        // Teams not starting with "ff_" come from elsewhere and are left alone. An "ff_" team is
        // built for a single player, so it is deleted outright rather than just emptied.
        if (team != null && team.getName().startsWith("ff_")) {
            scoreboard.removePlayerFromTeam(player.getName().getString(), team);
            scoreboard.removePlayerTeam(team);
        }
    }

    /**
     * Sends at most one message, checked in this order: surrendering, an ongoing chunk attack,
     * general war or raid, then justifying. A faction in none of these states gets nothing.
     */
    private static void sendLoginWarAlerts(ServerPlayer player) {
        FactionManager manager = FactionManager.get(player.getServer());
        Faction faction = manager.getFactionByPlayer(SwitchyIdentity.id(player));
        if (faction == null) return;
        
        WarData war = faction.getWarData();
        if (war.enemyFactionId == null) return;
        
        Faction enemy = manager.getFactionById(war.enemyFactionId);
        // The stored enemy id may point to a faction that no longer exists; then no alert is sent.
        if (enemy == null) return;

        if (war.isSurrendering) {
            player.sendSystemMessage(Component.translatable("msg.factionfriction.chat.warlog_surrendering", enemy.getName(), war.surrenderTimeRemaining));
        } else if (war.isAttackActive) {
            // The phase text is built in English and passed as an argument, e.g. prep with 30
            // seconds left gives "Prep Phase (30s)".
            String phase = war.isPrepPhase ? "Prep Phase (" + war.prepTimeRemaining + "s)" : "Active (" + war.defenseTimeRemaining + "s)";
            player.sendSystemMessage(Component.translatable("msg.factionfriction.chat.warlog_attack_ongoing", war.attackChunkX, war.attackChunkZ, phase));
        } else if (war.isWarActive || war.isRaidActive) {
            player.sendSystemMessage(Component.translatable("msg.factionfriction.chat.warlog_at_war", enemy.getName()));
        } else if (war.isJustifying) {
            player.sendSystemMessage(Component.translatable("msg.factionfriction.chat.warlog_justifying", enemy.getName()));
        }
    }

    /**
     * Recomputes the player's team from scratch on every call, so callers can invoke it after any
     * rank, faction or config change.
     */
    public static void updatePlayerTeam(ServerPlayer player) {
        var server = player.getServer();
        if (server == null) return;

        Scoreboard scoreboard = server.getScoreboard();

        // The config is read on each call, so turning prefixes off takes effect at the player's
        // next refresh.
        if (!FFConfig.ENABLE_CHAT_PREFIXES.get()) {
            // Prefixes disabled: clear any existing FF team membership and return.
            PlayerTeam existing = scoreboard.getPlayersTeam(player.getName().getString());
            if (existing != null && existing.getName().startsWith("ff_")) {
                scoreboard.removePlayerFromTeam(player.getName().getString(), existing);
                // Here the team is deleted only once it has no players left.
                if (existing.getPlayers().isEmpty()) scoreboard.removePlayerTeam(existing);
            }
            return;
        }

        FactionManager manager = FactionManager.get(server);
        Faction faction = manager.getFactionByPlayer(SwitchyIdentity.id(player));

        if (faction == null) {
            // Player has no faction: remove from any FF team if present
            PlayerTeam existing = scoreboard.getPlayersTeam(player.getName().getString());
            if (existing != null && existing.getName().startsWith("ff_")) {
                scoreboard.removePlayerFromTeam(player.getName().getString(), existing);
                // In this branch the team is deleted right after the player is removed, without
                // checking for other members.
                scoreboard.removePlayerTeam(existing);
            }
            return;
        }

        FactionRank rank = faction.getMembers().get(SwitchyIdentity.id(player));
        // In a dictatorship, plain members show as CIVILIAN. Any other rank shows its enum name,
        // and a player missing from the member map falls back to MEMBER.
        String rankName = faction.isDictatorship() && rank == FactionRank.MEMBER
                ? "CIVILIAN"
                : (rank != null ? rank.name() : "MEMBER");

        // Build prefix from config settings (TAG / ROLE / NAME + separator)
        String prefix = buildChatPrefix(faction, rankName);

        // Dashes are removed and the first 13 hex digits kept, e.g. UUID
        // 123e4567-e89b-12d3-a456-426614174000 gives team "ff_123e4567e89b1", 16 characters long.
        String teamName = "ff_" + player.getStringUUID().replace("-", "").substring(0, 13);
        // An existing team is reused, so its prefix and colour are simply overwritten with current
        // values.
        PlayerTeam team = scoreboard.getPlayerTeam(teamName);
        if (team == null) {
            team = scoreboard.addPlayerTeam(teamName);
        }

        var prefixComponent = Component.literal(prefix)
                .withStyle(style -> style.withColor(faction.getColor()).withBold(true));

        // The prefix keeps the faction's exact RGB colour in bold, but the team colour must be one
        // of the fixed chat colours, so the nearest one is chosen.
        team.setPlayerPrefix(prefixComponent);
        team.setColor(nearestChatFormatting(faction.getColor()));

        // Only call addPlayerToTeam if the player isn't already on this team.
        // If they're on a different team, remove them from the old one first
        // and drop that team if it is an empty FF team.
        PlayerTeam current = scoreboard.getPlayersTeam(player.getName().getString());
        // This is a reference comparison. When the player is already on this team, nothing is
        // re-added.
        if (current != team) {
            if (current != null) {
                scoreboard.removePlayerFromTeam(player.getName().getString(), current);
                if (current.getPlayers().isEmpty() && current.getName().startsWith("ff_")) {
                    scoreboard.removePlayerTeam(current);
                }
            }
            scoreboard.addPlayerToTeam(player.getName().getString(), team);
        }
    }

    /**
     * Joins the enabled parts with " | " inside brackets plus a trailing space. For example, tag
     * and name on with role off, slug "abc" and name "Alpha" gives "[abc | Alpha] ". With all
     * three off it returns an empty string, not "[] ".
     */
    private static String buildChatPrefix(Faction faction, String rankName) {
        StringBuilder sb = new StringBuilder();
        boolean any = false;
        if (FFConfig.SHOW_TAG_IN_CHAT_PREFIX.get()) {
            sb.append(faction.getSlug());
            any = true;
        }
        if (FFConfig.SHOW_ROLE_IN_CHAT_PREFIX.get()) {
            if (any) sb.append(" | ");
            sb.append(rankName);
            any = true;
        }
        if (FFConfig.SHOW_NAME_IN_CHAT_PREFIX.get()) {
            if (any) sb.append(" | ");
            sb.append(faction.getName());
            any = true;
        }
        if (!any) return "";
        return "[" + sb + "] ";
    }

    /**
     * Picks the chat colour with the smallest squared RGB distance. For example, 0xFF5555 matches
     * RED exactly (distance 0). Because the comparison is strict, a tie keeps the earlier
     * constant.
     */
    private static net.minecraft.ChatFormatting nearestChatFormatting(int rgb) {
        // Simple nearest-color match against the RGB values of the vanilla chat colors
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;

        net.minecraft.ChatFormatting best = net.minecraft.ChatFormatting.WHITE;
        int bestDist = Integer.MAX_VALUE;

        for (net.minecraft.ChatFormatting f : net.minecraft.ChatFormatting.values()) {
            Integer color = f.getColor();
            // Formatting codes such as bold or reset have no colour and are skipped.
            if (color == null) continue;
            int rc = (color >> 16) & 0xFF;
            int gc = (color >> 8) & 0xFF;
            int bc = color & 0xFF;
            int dr = r - rc;
            int dg = g - gc;
            int db = b - bc;
            int dist = dr * dr + dg * dg + db * db;
            if (dist < bestDist) {
                bestDist = dist;
                best = f;
            }
        }
        return best;
    }
    
    /**
     * Builds one packet describing the player's faction, war counters and operation state, then
     * sends it to that player alone.
     */
    public static void syncFactionToClient(ServerPlayer player) {
        FactionManager manager = FactionManager.get(player.getServer());
        Faction faction = manager.getFactionByPlayer(SwitchyIdentity.id(player));
        
        if (faction != null) {
            WarData war = faction.getWarData();
            OperationData activeOp = war.activeOperation;
            boolean incoming = false;
            // If the faction runs no operation of its own, this looks for one aimed at it and
            // flags it as incoming, so the client can tell attack from defence.
            if (activeOp == null) {
                activeOp = WarOperationUtil.findIncomingOperation(manager, faction.getId());
                incoming = activeOp != null;
            }

            Faction enemyFaction = war.enemyFactionId != null ? manager.getFactionById(war.enemyFactionId) : null;
            
            String conflictType = "NONE";
            // Precedence is RAID, then WAR, then JUSTIFICATION (which also covers a request
            // awaiting admin approval), else NONE.
            if (war.isRaidActive) conflictType = "RAID";
            else if (war.isWarActive) conflictType = "WAR";
            else if (war.isJustifying || war.awaitingAdminApproval) conflictType = "JUSTIFICATION";

            FFNetwork.sendToPlayer(player, new PacketSyncFaction(
                    true, 
                    faction.getName(), 
                    faction.getSlug(),
                    faction.getTier(),
                    faction.getColor(), 
                    war.kills,
                    war.landGained,
                    war.landLost,
                    faction.getMembers().size(),
                    faction.getClaimCount(),
                    faction.getMembers().getOrDefault(SwitchyIdentity.id(player), FactionRank.MEMBER),
                    conflictType,
                    enemyFaction != null ? enemyFaction.getName() : "",
                    war.justificationReadyTime,
                    war.awaitingAdminApproval,
                    activeOp != null ? activeOp.name : "",
                    activeOp != null ? activeOp.state.name() : "NONE",
                    incoming,
                    activeOp != null ? activeOp.attacks.size() : 0,
                    war.draftOperation != null,
                    faction.getConflictHistory()
            ).withContext(player));
        } else {
            // Without a faction, the first flag is false and every other field is a neutral
            // default: white colour, zero counters, NONE states and empty history.
            FFNetwork.sendToPlayer(player, new PacketSyncFaction(
                    false, "", "", FactionTier.TEAM, 0xFFFFFF, 0, 0, 0, 0, 0, FactionRank.MEMBER, "NONE", "", 0, false, "", "NONE", false, 0, false, List.of()
            ).withContext(player));
        }
    }
}
