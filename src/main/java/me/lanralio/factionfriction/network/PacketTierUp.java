/*
 * Handles a client's data-free request to raise the sender's faction one tier. On the server main
 * thread, handle finds the player's faction through the SwitchyIdentity id and checks the sender's
 * rank. It then checks faction age against TIER_UP_MINUTES_REQUIRED and member count against the
 * config value for the next tier, TEAM to COLONY or COLONY to COUNTRY. It sends a translated
 * notification for each outcome. Once the tier branch finishes, it marks FactionManager dirty,
 * resyncs the faction to the client and updates the player's team.
 */
package me.lanralio.factionfriction.network;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.config.FFConfig;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.event.ChatEventHandler;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.faction.FactionRank;
import me.lanralio.factionfriction.faction.FactionTier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketTierUp implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<PacketTierUp> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("factionfriction", "tier_up"));

    public static final StreamCodec<FriendlyByteBuf, PacketTierUp> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> encode(buf, msg),
            buf -> decode(buf)
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * The packet carries no fields, so its arrival alone is the request; decode builds a fresh
     * empty instance.
     */
    public static void encode(FriendlyByteBuf buf, PacketTierUp msg) {}
    public static PacketTierUp decode(FriendlyByteBuf buf) { return new PacketTierUp(); }

    public static void handle(PacketTierUp msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // The cast assumes this handler runs on the server side.
            ServerPlayer player = (ServerPlayer) ctx.player();
            // A missing player drops the request silently.
            if (player == null) return;

            FactionManager manager = FactionManager.get(player.getServer());
            Faction faction = manager.getFactionByPlayer(SwitchyIdentity.id(player));

            // A sender with no faction gets no message.
            if (faction == null) return;

            // Creator and leader may tier up; a co-leader only in a dictatorship
            if (faction.getMembers().get(SwitchyIdentity.id(player)) != FactionRank.CREATOR
                    && faction.getMembers().get(SwitchyIdentity.id(player)) != FactionRank.LEADER
                    && !(faction.isDictatorship() && faction.getMembers().get(SwitchyIdentity.id(player)) == FactionRank.CO_LEADER)) {
                // A sender with no rank entry yields null, which matches none of the allowed ranks
                // and ends here.
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.tier_up.no_permission"));
                return;
            }

            // 1. Check faction age against config
            long ageMinutes = faction.getAgeMinutes();
            // Both values are in minutes. For example, with 60 required and an age of 45, the
            // player gets too_young with arguments 60 and 45.
            int reqMinutes = FFConfig.TIER_UP_MINUTES_REQUIRED.get();
            if (ageMinutes < reqMinutes) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.tier_up.too_young", reqMinutes, ageMinutes));
                return;
            }

            if (faction.getTier() == FactionTier.TEAM) {
                // 2. Check colony member count against config
                int reqMembers = FFConfig.TIER_UP_MEMBERS_COLONY.get();
                // The size counts every member entry regardless of rank. With a requirement of 5,
                // exactly 5 members qualifies; 4 gets need_members_colony with 5.
                if (faction.getMembers().size() >= reqMembers) {
                    // Each request advances one tier, so a TEAM faction needs a second request,
                    // and the COUNTRY member count, to reach COUNTRY.
                    faction.setTier(FactionTier.COLONY);
                    NotificationUtil.send(player, Component.translatable("msg.factionfriction.tier_up.success_colony"));
                } else {
                    NotificationUtil.send(player, Component.translatable("msg.factionfriction.tier_up.need_members_colony", reqMembers));
                }
            } else if (faction.getTier() == FactionTier.COLONY) {
                // 2. Check country member count against config
                int reqMembers = FFConfig.TIER_UP_MEMBERS_COUNTRY.get();
                if (faction.getMembers().size() >= reqMembers) {
                    faction.setTier(FactionTier.COUNTRY);
                    NotificationUtil.send(player, Component.translatable("msg.factionfriction.tier_up.success_country"));
                } else {
                    NotificationUtil.send(player, Component.translatable("msg.factionfriction.tier_up.need_members_country", reqMembers));
                }
            } else {
                // Reached for any tier other than TEAM or COLONY.
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.tier_up.max_tier"));
            }

            // Runs after every tier branch, including the need_members and max_tier messages, so
            // it saves and resyncs even when the tier is unchanged; only the early returns skip
            // it.
            manager.setDirty();
            // Syncs new Tier to client and tab menu
            ChatEventHandler.syncFactionToClient(player);
            ChatEventHandler.updatePlayerTeam(player);
        });
    }
}
