/*
 * Lets a faction's leader, co-leader or creator broadcast a text announcement to the faction's
 * online members. The text is capped at 256 characters on both encode and decode. handle runs on
 * the server thread, checks the sender's faction and rank, filters and trims the text, and drops
 * it if the result is empty. When the eas flag is set, it also calls RadioAlertService.announce
 * for the faction and uses a different translation that omits the sender's name.
 */
package me.lanralio.factionfriction.network;

import java.util.UUID;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.faction.FactionRank;
import me.lanralio.factionfriction.util.RadioAlertService;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringUtil;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketAnnounce implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PacketAnnounce> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("factionfriction", "announce"));
    public static final StreamCodec<FriendlyByteBuf, PacketAnnounce> STREAM_CODEC = StreamCodec.of(
            (buf, val) -> encode(buf, val),
            buf -> decode(buf)
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private final String message;
    private final boolean eas;

    public PacketAnnounce(String message, boolean eas) {
        this.message = message;
        this.eas = eas;
    }

    public static void encode(FriendlyByteBuf buf, PacketAnnounce msg) {
        // The same 256 limit is passed to readUtf in decode, so a longer string fails to decode.
        buf.writeUtf(msg.message, 256);
        buf.writeBoolean(msg.eas);
    }

    public static PacketAnnounce decode(FriendlyByteBuf buf) {
        return new PacketAnnounce(buf.readUtf(256), buf.readBoolean());
    }

    public static void handle(PacketAnnounce msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) return;

            FactionManager manager = FactionManager.get(player.getServer());
            Faction faction = manager.getFactionByPlayer(SwitchyIdentity.id(player));
            if (faction == null) return;

            FactionRank rank = faction.getMembers().get(SwitchyIdentity.id(player));
            // Only these three ranks may announce; every other rank gets a no-permission message.
            if (rank != FactionRank.LEADER && rank != FactionRank.CO_LEADER && rank != FactionRank.CREATOR) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.announce.no_permission"));
                return;
            }

            // filterText strips disallowed characters before trimming, so input such as "  hi  "
            // becomes "hi", and text that is only whitespace ends up empty and sends nothing.
            String text = StringUtil.filterText(msg.message).trim();
            if (text.isEmpty()) return;

            MinecraftServer server = player.getServer();
            if (msg.eas) {
                // The radio alert fires once per announcement, before any member receives the
                // text.
                RadioAlertService.announce(server, faction);
            }
            // The eas variant carries only the text; the normal broadcast also names the sender.
            Component announcement = msg.eas
                    ? Component.translatable("msg.factionfriction.announce.eas", text)
                    : Component.translatable("msg.factionfriction.announce.broadcast", player.getName().getString(), text);

            for (UUID memberId : faction.getMembers().keySet()) {
                ServerPlayer member = SwitchyIdentity.online(server, memberId);
                if (member != null) {
                    // The eas flag is passed along so NotificationUtil can present the two kinds
                    // differently.
                    NotificationUtil.sendAnnouncement(member, announcement, msg.eas);
                }
            }
        });
    }
}
