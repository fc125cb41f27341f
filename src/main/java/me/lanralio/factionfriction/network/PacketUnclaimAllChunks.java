/*
 * Handles a client's data-free request to drop every chunk the sender's faction has claimed. On
 * the server main thread, handle resolves the faction through the SwitchyIdentity id and allows
 * the LANDLORD, CO_LEADER, LEADER and CREATOR ranks. It refuses during the faction's war or raid,
 * and while the faction has a capital. Otherwise it calls FactionManager.unclaimAllChunks and
 * reports the count it returns. After a completed attempt it pushes a map update, and it pushes a
 * Xaero claim broadcast only when at least one chunk was removed.
 */
package me.lanralio.factionfriction.network;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.compat.xaero.XaeroClaimSync;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.faction.FactionRank;
import me.lanralio.factionfriction.faction.WarData;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketUnclaimAllChunks implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<PacketUnclaimAllChunks> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("factionfriction", "unclaim_all_chunks"));
    public static final StreamCodec<FriendlyByteBuf, PacketUnclaimAllChunks> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> encode(buf, msg),
            buf -> decode(buf)
    );
    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    /**
     * No fields travel; the packet's arrival is the whole request.
     */
    public static void encode(FriendlyByteBuf buf, PacketUnclaimAllChunks msg) {}
    public static PacketUnclaimAllChunks decode(FriendlyByteBuf buf) { return new PacketUnclaimAllChunks(); }

    public static void handle(PacketUnclaimAllChunks msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            // A missing player or a missing faction ends the request without a message.
            if (player == null) return;
            FactionManager manager = FactionManager.get(player.getServer());
            Faction faction = manager.getFactionByPlayer(SwitchyIdentity.id(player));
            if (faction == null) return;
            FactionRank rank = faction.getMembers().get(SwitchyIdentity.id(player));
            // A null rank, for a sender absent from the member map, fails every comparison and is
            // refused.
            if (rank != FactionRank.LANDLORD && rank != FactionRank.CO_LEADER && rank != FactionRank.LEADER && rank != FactionRank.CREATOR) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.unclaim.no_permission"));
                return;
            }
            // Block all unclaiming during any active war or raid
            WarData war = faction.getWarData();
            // Only this faction's own war and raid flags are checked.
            if (war.isWarActive || war.isRaidActive) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.unclaim.at_war"));
                return;
            }
            // Checked before any chunk is touched, so a faction with a capital keeps all its
            // claims.
            if (faction.hasCapital()) {
                NotificationUtil.send(player, Component.literal("Remove your capital in the Capital Map before unclaiming all land."));
                return;
            }
            // The returned number is used as the count of chunks released; 0 means nothing was
            // claimed.
            int count = manager.unclaimAllChunks(faction);
            if (count == 0) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.unclaim.none_claimed"));
            } else {
                // The key is picked by count: 1 uses the singular form, while for example 3 uses
                // the plural form with arguments 3 and the faction name.
                NotificationUtil.send(player, Component.translatable(
                        count == 1 ? "msg.factionfriction.unclaim.all_success_singular"
                                : "msg.factionfriction.unclaim.all_success_plural",
                        count, faction.getName()));
                // Broadcasts claim data to map clients only when land actually changed.
                XaeroClaimSync.broadcastAll(player.getServer());
            }
            // Runs in both count branches, after any unclaim, but not after the refusals above.
            PacketRequestMap.sendMapUpdate(player);
        });
    }
}
