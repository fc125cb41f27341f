/*
 * Tells the client whether the player has a pending faction invite and from which faction, storing
 * both values in ClientFactionData on the client main thread. encode writes the flag and then the
 * name, and decode reads them back in the same order into the constructor.
 */
package me.lanralio.factionfriction.network;

import me.lanralio.factionfriction.data.ClientFactionData;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketSyncInvite implements CustomPacketPayload {
    public static final Type<PacketSyncInvite> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("factionfriction", "sync_invite"));
    public static final StreamCodec<FriendlyByteBuf, PacketSyncInvite> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> PacketSyncInvite.encode(buf, msg),
            buf -> PacketSyncInvite.decode(buf)
    );
    private final boolean hasInvite;
    private final String factionName;

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * factionName is written even when hasInvite is false; the reset in PacketSyncFaction clears
     * an invite by passing false with an empty name.
     */
    public PacketSyncInvite(boolean hasInvite, String factionName) {
        this.hasInvite = hasInvite;
        this.factionName = factionName;
    }

    public static void encode(FriendlyByteBuf buf, PacketSyncInvite msg) {
        buf.writeBoolean(msg.hasInvite);
        buf.writeUtf(msg.factionName);
    }

    public static PacketSyncInvite decode(FriendlyByteBuf buf) {
        return new PacketSyncInvite(buf.readBoolean(), buf.readUtf());
    }

    public static void handle(PacketSyncInvite msg, IPayloadContext context) {
        context.enqueueWork(() -> ClientFactionData.setInviteData(msg.hasInvite, msg.factionName));
    }
}
