/*
 * Answers a client request for the member list of the sender's faction. The only payload is an int
 * screen type that the server never interprets: handle forwards it to sendMemberUpdate, which
 * echoes it back in PacketSyncMembers. Work runs on the server thread. If there is no faction
 * manager, or the sender belongs to no faction, nothing is sent.
 */
package me.lanralio.factionfriction.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;
import me.lanralio.factionfriction.faction.FactionRank;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server packet requesting the member list of the sender's faction. */
public class PacketRequestMembers implements CustomPacketPayload {

    public static final Type<PacketRequestMembers> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("factionfriction", "request_members")
    );

    public static final StreamCodec<FriendlyByteBuf, PacketRequestMembers> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> PacketRequestMembers.encode(buf, msg),
            buf -> PacketRequestMembers.decode(buf)
    );

    /**
     * This value is opaque to the server and is only written back into the reply.
     */
    private final int screenType;

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public PacketRequestMembers(int screenType) { this.screenType = screenType; }

    public static void encode(FriendlyByteBuf buf, PacketRequestMembers msg) { buf.writeInt(msg.screenType); }

    public static PacketRequestMembers decode(FriendlyByteBuf buf) { return new PacketRequestMembers(buf.readInt()); }

    /**
     * enqueueWork defers the lookup to the server thread, so faction state is not read from the
     * network thread.
     */
    public static void handle(PacketRequestMembers msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) return;
            sendMemberUpdate(player, msg.screenType);
        });
    }

    /**
     * This method is public and takes the screen type directly, so it can push a member list
     * without a request. It returns silently on either missing lookup.
     */
    public static void sendMemberUpdate(ServerPlayer player, int screenType) {
            FactionManager manager = FactionManager.get(player.getServer());
            if (manager == null) return;
            Faction faction = manager.getFactionByPlayer(SwitchyIdentity.id(player));
            if (faction == null) return;

            List<String> memberData = new ArrayList<>();
            MinecraftServer server = player.getServer();

            // Each entry is "uuid:name:RANK"
            for (Map.Entry<UUID, FactionRank> entry : faction.getMembers().entrySet()) {
                String name = SwitchyIdentity.name(server, entry.getKey());
                // A UUID string holds only hex digits and hyphens, so the first colon ends it. The
                // rank is the enum constant's name, for example "…:Alex:LEADER". Entries follow
                // the member map's iteration order; no sorting is done.
                memberData.add(entry.getKey().toString() + ":" + name + ":" + entry.getValue().name());
            }

            FFNetwork.sendToPlayer(player, new PacketSyncMembers(memberData, screenType));
    }
}
