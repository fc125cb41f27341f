/*
 * Carries a rally request from a client as five raw strings and, on the server, turns it into a
 * timed rally point on the sender's faction. The handler finds the sender's faction and rank, then
 * parses the coordinates and minutes. It checks the duration against a positive lower bound and a
 * configured maximum. It then stores the rally with an absolute expiry time and marks faction data
 * dirty so the change is saved. Online members of the military and leadership ranks are then sent
 * the coordinates, the duration and any reason.
 */
package me.lanralio.factionfriction.network;

import java.util.Map;
import java.util.UUID;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.config.FFConfig;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.faction.FactionRank;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketSetRally implements CustomPacketPayload {
    public static final Type<PacketSetRally> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("factionfriction", "set_rally"));

    public static final StreamCodec<FriendlyByteBuf, PacketSetRally> STREAM_CODEC =
            StreamCodec.of((buf, msg) -> encode(buf, msg), buf -> decode(buf));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Coordinates and duration travel as unparsed text, and parsing happens only in handle, so a
     * malformed value reaches the server and is reported there as invalid input.
     */
    private final String xStr;
    private final String yStr;
    private final String zStr;
    private final String durationStr;
    private final String reason;

    public PacketSetRally(String x, String y, String z, String duration, String reason) {
        this.xStr = x;
        this.yStr = y;
        this.zStr = z;
        this.durationStr = duration;
        this.reason = reason;
    }

    /**
     * The write order must match the readUtf order in decode, because the strings carry no field
     * tags; swapping two writes would silently swap values, such as y and z.
     */
    public static void encode(FriendlyByteBuf buf, PacketSetRally msg) {
        buf.writeUtf(msg.xStr);
        buf.writeUtf(msg.yStr);
        buf.writeUtf(msg.zStr);
        buf.writeUtf(msg.durationStr);
        buf.writeUtf(msg.reason);
    }

    public static PacketSetRally decode(FriendlyByteBuf buf) {
        return new PacketSetRally(buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readUtf());
    }

    public static void handle(PacketSetRally msg, IPayloadContext context) {
        // The work is queued onto the main server thread, so faction data is read and changed
        // there rather than on the network thread.
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) return;

            FactionManager manager = FactionManager.get(player.getServer());
            // The same SwitchyIdentity.id key is used here and in the rank lookup below, so the
            // faction found and the rank read refer to one identity.
            Faction faction = manager.getFactionByPlayer(SwitchyIdentity.id(player));
            if (faction == null) return;

            FactionRank rank = faction.getMembers().get(SwitchyIdentity.id(player));
            // Only these three ranks may set a rally. A null rank, from a missing member entry,
            // also fails all three comparisons and gets the no-permission message.
            if (rank != FactionRank.LEADER && rank != FactionRank.CO_LEADER && rank != FactionRank.CREATOR) {
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.rally.no_permission"));
                return;
            }

            try {
                int x = Integer.parseInt(msg.xStr);
                int y = Integer.parseInt(msg.yStr);
                int z = Integer.parseInt(msg.zStr);
                // If any of the four parses throws, control jumps to the catch and nothing is
                // stored. Values such as "12.5", " 5" or "" are rejected.
                int minutes = Integer.parseInt(msg.durationStr);

                if (minutes <= 0) {
                    NotificationUtil.send(player, Component.translatable("msg.factionfriction.rally.duration_must_be_positive"));
                    return;
                }

                // The bound is inclusive: with a maximum of 60, a value of 60 passes and 61 is
                // rejected with the maximum shown in the message.
                int maxMins = FFConfig.RALLY_MAX_DURATION_MINUTES.get();
                if (minutes > maxMins) {
                    NotificationUtil.send(player, Component.translatable("msg.factionfriction.rally.duration_too_long", maxMins));
                    return;
                }

                // The expiry is an absolute epoch-millisecond time. For example, 15 minutes gives
                // now + 15 * 60 * 1000 = now + 900000 ms.
                long expireTime = System.currentTimeMillis() + (minutes * 60 * 1000L);
                faction.setRally(x, y, z, msg.reason, expireTime);
                // The faction manager is marked dirty so the new rally is written out with the
                // saved data.
                manager.setDirty();

                // Only military-capable ranks are told about the rally
                MinecraftServer server = player.getServer();
                for (Map.Entry<UUID, FactionRank> entry : faction.getMembers().entrySet()) {
                    FactionRank memberRank = entry.getValue();
                    // Only these four ranks are notified, including the sender if they hold one of
                    // them. Members who are not online, where online returns null, are skipped.
                    if (memberRank == FactionRank.MILITARY || memberRank == FactionRank.CO_LEADER || memberRank == FactionRank.LEADER || memberRank == FactionRank.CREATOR) {
                        ServerPlayer member = SwitchyIdentity.online(server, entry.getKey());
                        if (member != null) {
                            NotificationUtil.send(member,
                                    Component.translatable("msg.factionfriction.rally.called",
                                            faction.getName(), x, y, z));
                            NotificationUtil.send(member,
                                    Component.translatable("msg.factionfriction.rally.duration_line", minutes));

                            // An empty reason adds no third line, so members see only the location
                            // and duration.
                            if (!msg.reason.isEmpty()) {
                                NotificationUtil.send(member, Component.translatable("msg.factionfriction.rally.reason_line", msg.reason));
                            }
                        }
                    }
                }
            } catch (NumberFormatException e) {
                // A parse failure in any field produces this single message, without saying which
                // field was wrong.
                NotificationUtil.send(player, Component.translatable("msg.factionfriction.rally.invalid_input"));
            }
        });
    }
}
