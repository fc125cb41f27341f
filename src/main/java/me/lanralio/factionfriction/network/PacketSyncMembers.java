/*
 * Sends a list of member strings and a screen type number to the client. There, handle stores the
 * list in ClientFactionData and refreshes an open members view. encode writes an int count, each
 * string and then the screen type, and decode reads them back in that order.
 */
package me.lanralio.factionfriction.network;

import java.util.ArrayList;
import java.util.List;

import me.lanralio.factionfriction.client.screen.MainFactionScreen;
import me.lanralio.factionfriction.data.ClientFactionData;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketSyncMembers implements CustomPacketPayload {
    public static final Type<PacketSyncMembers> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("factionfriction", "sync_members"));
    public static final StreamCodec<FriendlyByteBuf, PacketSyncMembers> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> PacketSyncMembers.encode(buf, msg),
            buf -> PacketSyncMembers.decode(buf)
    );
    private final List<String> members;
    private final int screenType;

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public PacketSyncMembers(List<String> members, int screenType) {
        this.members = members;
        this.screenType = screenType;
    }
    public static void encode(FriendlyByteBuf buf, PacketSyncMembers msg) {
        // The count is a fixed four-byte int rather than a VarInt, so decode must read it with
        // readInt to stay aligned.
        buf.writeInt(msg.members.size());
        for (String s : msg.members) buf.writeUtf(s);
        buf.writeInt(msg.screenType);
    }
    public static PacketSyncMembers decode(FriendlyByteBuf buf) {
        int size = buf.readInt();
        List<String> list = new ArrayList<>();
        for (int i = 0; i < size; i++) list.add(buf.readUtf());
        int type = buf.readInt();
        return new PacketSyncMembers(list, type);
    }
    public static void handle(PacketSyncMembers msg, IPayloadContext context) {
        // The list is stored before the refresh, so the refreshed view reads the new members.
        context.enqueueWork(() -> {
            ClientFactionData.setMemberList(msg.members);
            MainFactionScreen.refreshMembersIfOpen();
        });
    }
}
