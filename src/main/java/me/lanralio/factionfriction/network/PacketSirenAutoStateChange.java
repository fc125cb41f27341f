package me.lanralio.factionfriction.network;

import java.util.ArrayList;
import java.util.List;

import me.lanralio.factionfriction.client.sound.SirenSoundManager;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Tells a faction member's client that the faction's sirens start or stop sounding with an attack.
 */
public class PacketSirenAutoStateChange implements CustomPacketPayload {
    public static final Type<PacketSirenAutoStateChange> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("factionfriction", "siren_auto_state_change"));
    public static final StreamCodec<FriendlyByteBuf, PacketSirenAutoStateChange> STREAM_CODEC =
            StreamCodec.of((buf, msg) -> encode(buf, msg), buf -> decode(buf));

    private final List<BlockPos> positions;
    private final boolean active;

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public PacketSirenAutoStateChange(List<BlockPos> positions, boolean active) {
        this.positions = positions;
        this.active = active;
    }

    public static void encode(FriendlyByteBuf buf, PacketSirenAutoStateChange msg) {
        buf.writeInt(msg.positions.size());
        for (BlockPos pos : msg.positions) buf.writeBlockPos(pos);
        buf.writeBoolean(msg.active);
    }

    public static PacketSirenAutoStateChange decode(FriendlyByteBuf buf) {
        int size = buf.readInt();
        List<BlockPos> positions = new ArrayList<>();
        for (int i = 0; i < size; i++) positions.add(buf.readBlockPos());
        return new PacketSirenAutoStateChange(positions, buf.readBoolean());
    }

    public static void handle(PacketSirenAutoStateChange msg, IPayloadContext context) {
        context.enqueueWork(() -> SirenSoundManager.applyAutoStateChange(msg.positions, msg.active));
    }
}
