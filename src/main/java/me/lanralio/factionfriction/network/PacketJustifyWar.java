/*
 * Processes a faction officer's request to justify war on another faction. The payload carries an
 * enemy name of up to 64 characters and a reason of up to 256. process runs on the server thread
 * and stops at the first failed check: rank, tier, target existence, alliance or cooldown, and
 * either side already having an enemy. Requests that pass link both factions' WarData to each
 * other with a shared reason. They then either wait for admin approval or start a timed
 * justification at once through beginJustification, and every online member of both factions is
 * resynced.
 */
package me.lanralio.factionfriction.network;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.config.FFConfig;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.event.ChatEventHandler;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.faction.FactionRank;
import me.lanralio.factionfriction.faction.FactionTier;
import me.lanralio.factionfriction.faction.WarData;
import me.lanralio.factionfriction.util.WarOperationUtil;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketJustifyWar implements CustomPacketPayload {

    public static final Type<PacketJustifyWar> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("factionfriction", "justify_war"));
    public static final StreamCodec<FriendlyByteBuf, PacketJustifyWar> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> PacketJustifyWar.encode(buf, msg),
            buf -> PacketJustifyWar.decode(buf)
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private final String enemyName;
    private final String reason;

    /**
     * The single-argument form sends an empty reason. In the non-admin path that reason is
     * replaced by the first configured reason when that list is not empty.
     */
    public PacketJustifyWar(String enemyName) {
        this(enemyName, "");
    }

    public PacketJustifyWar(String enemyName, String reason) {
        this.enemyName = enemyName;
        this.reason = reason;
    }

    /**
     * The 64 and 256 caps must match those in decode, since readUtf refuses a string longer than
     * its limit.
     */
    public static void encode(final FriendlyByteBuf buf, final PacketJustifyWar msg) {
        buf.writeUtf(msg.enemyName, 64);
        buf.writeUtf(msg.reason, 256);
    }

    public static PacketJustifyWar decode(final FriendlyByteBuf buf) {
        return new PacketJustifyWar(
                buf.readUtf(64),
                buf.readUtf(256));
    }

    public static void handle(final PacketJustifyWar msg, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> process((ServerPlayer) ctx.player(), msg.enemyName, msg.reason));
    }

    private static void process(ServerPlayer player, String enemyName, String requestedReason) {
        if (player == null) return;
        FactionManager mgr = FactionManager.get(player.getServer());
        Faction attacker = mgr.getFactionByPlayer(SwitchyIdentity.id(player));

        // A player without a faction and a rank that isAuthority rejects both get the same
        // no_permission message.
        if (attacker == null || !WarOperationUtil.isAuthority(attacker.getMembers().get(SwitchyIdentity.id(player)))) {
            NotificationUtil.send(player, Component.translatable("msg.factionfriction.justify_war.no_permission"));
            return;
        }

        if (attacker.getTier() == FactionTier.TEAM) {
            NotificationUtil.send(player, Component.translatable("msg.factionfriction.justify_war.teams_raid_only"));
            return;
        }

        Faction defender = mgr.getFactionByNameOrSlug(enemyName);
        // Naming one's own faction is treated the same as an unknown name.
        if (defender == null || defender.getId().equals(attacker.getId())) {
            NotificationUtil.send(player, Component.translatable("msg.factionfriction.justify_war.enemy_not_found", enemyName));
            return;
        }

        // An ally cannot be targeted. Neither can a faction whose alliance-break cooldown with the
        // attacker is still running, meaning its stored end time in milliseconds is later than
        // now.
        if (attacker.getAllianceBreakCooldownEnd(defender.getId()) > System.currentTimeMillis()
                || attacker.getAllies().contains(defender.getId())) {
            NotificationUtil.send(player, Component.translatable("msg.factionfriction.justify_war.cannot_war_ally"));
            return;
        }

        WarData warData = attacker.getWarData();
        WarData enemyWarData = defender.getWarData();
        // Either side holding any enemy id blocks a new justification. The attacker gets a more
        // specific message when the existing target is this same defender.
        if (warData.enemyFactionId != null) {
            NotificationUtil.send(player, Component.translatable(
                    warData.enemyFactionId.equals(defender.getId())
                            ? "msg.factionfriction.justify_war.already_justified_target"
                            : "msg.factionfriction.justify_war.already_at_war",
                    defender.getName()));
            return;
        }
        if (enemyWarData.enemyFactionId != null) {
            NotificationUtil.send(player, Component.translatable("msg.factionfriction.justify_war.already_at_war"));
            return;
        }

        // Surrounding whitespace is dropped before validation, so a reason of only spaces counts
        // as empty.
        String reason = requestedReason.trim();
        // In admin-approval mode the reason is free text of at least 8 characters after trimming,
        // cut to 256 if longer.
        if (FFConfig.ADMIN_APPROVED_JUSTIFICATIONS.get()) {
            if (reason.length() < 8) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.justify_war.reason_too_short"));
                return;
            }
            if (reason.length() > 256) {
                reason = reason.substring(0, 256);
            }
        } else {
            // Otherwise the reason must exactly match an entry of the configured list. A blank
            // reason becomes the first entry: with a list [A, B] an empty reason becomes A and
            // passes. With an empty list every reason fails, blank included.
            if (reason.isBlank() && !FFConfig.WAR_JUSTIFICATION_REASONS.get().isEmpty()) {
                reason = FFConfig.WAR_JUSTIFICATION_REASONS.get().get(0);
            }
            if (!FFConfig.WAR_JUSTIFICATION_REASONS.get().contains(reason)) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.justify_war.invalid_reason"));
                return;
            }
        }

        // Both sides are pointed at each other and given the reason before the mode branch. A
        // request still awaiting an admin therefore already blocks further justifications by
        // either faction.
        warData.enemyFactionId = defender.getId();
        enemyWarData.enemyFactionId = attacker.getId();
        warData.justificationReason = reason;
        enemyWarData.justificationReason = reason;
        attacker.addConflictHistory("Justification submitted against " + defender.getName() + ": " + reason);
        defender.addConflictHistory("Justification received from " + attacker.getName() + ": " + reason);

        // Admin mode flags only the attacker's WarData as awaiting approval and returns without
        // starting the timer, so neither side is marked as justifying yet.
        if (FFConfig.ADMIN_APPROVED_JUSTIFICATIONS.get()) {
            warData.awaitingAdminApproval = true;
            mgr.setDirty();
            NotificationUtil.send(player, Component.translatable("msg.factionfriction.justify_war.submitted_admin"));
            if (FFConfig.NOTIFY_JUSTIFY_WAR.get()) {
                notifyAdmins(player, attacker, defender, reason);
            }
            syncFaction(player, attacker);
            syncFaction(player, defender);
            return;
        }

        // Without admin approval the timer starts at once and the defender's members are alerted
        // when notifications are enabled.
        beginJustification(warData, enemyWarData);
        mgr.setDirty();
        NotificationUtil.send(player,
                Component.translatable("msg.factionfriction.justify_war.justifying_delayed",
                        defender.getName(), FFConfig.WAR_JUSTIFY_MINUTES.get()));
        if (FFConfig.NOTIFY_JUSTIFY_WAR.get()) {
            notifyFaction(player, defender,
                    Component.translatable("msg.factionfriction.justify_war.enemy_alert_delayed",
                            attacker.getName(), FFConfig.WAR_JUSTIFY_MINUTES.get()));
        }
        syncFaction(player, attacker);
        syncFaction(player, defender);
    }

    /**
     * Gives both factions the same ready time, now plus the configured minutes. For example, 30
     * minutes from a current time t gives t + 1,800,000 ms. The approval flag is cleared on the
     * first argument only.
     */
    public static void beginJustification(WarData warData, WarData enemyData) {
        long readyAt = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(FFConfig.WAR_JUSTIFY_MINUTES.get());
        warData.awaitingAdminApproval = false;
        warData.isJustifying = true;
        warData.justificationReadyTime = readyAt;
        enemyData.isJustifying = true;
        enemyData.justificationReadyTime = readyAt;
    }

    private static void notifyAdmins(ServerPlayer player, Faction attacker, Faction defender, String reason) {
        for (ServerPlayer online : player.getServer().getPlayerList().getPlayers()) {
            // Only online players with permission level 3 or higher receive the approval request.
            if (online.hasPermissions(3)) {
                NotificationUtil.send(online, Component.translatable("msg.factionfriction.justify_war.admin_request", attacker.getName(), defender.getName(), reason));
            }
        }
    }

    private static void notifyFaction(ServerPlayer player, Faction faction, Component message) {
        // Members are walked by stored id and resolved through SwitchyIdentity.online. Ids with no
        // online player are skipped.
        for (UUID memberId : faction.getMembers().keySet()) {
            ServerPlayer online = SwitchyIdentity.online(player.getServer(), memberId);
            if (online != null) NotificationUtil.send(online, message);
        }
    }

    private static void syncFaction(ServerPlayer player, Faction faction) {
        // Each online member of the faction gets a fresh faction sync, so both sides' clients see
        // the new war state.
        for (UUID memberId : faction.getMembers().keySet()) {
            ServerPlayer online = SwitchyIdentity.online(player.getServer(), memberId);
            if (online != null) ChatEventHandler.syncFactionToClient(online);
        }
    }
}
