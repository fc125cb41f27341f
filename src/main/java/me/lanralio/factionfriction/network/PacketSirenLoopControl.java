/*
 * A server-to-client message that starts or stops a looping siren sound at a block position on the
 * receiving client. PacketSirenSetManualOverride sends it to nearby players. The handler passes
 * the position to SirenSoundManager: true starts the loop and false stops it through
 * stopLoopSilently.
 */
package me.lanralio.factionfriction.network;

import me.lanralio.factionfriction.client.sound.SirenSoundManager;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketSirenLoopControl implements CustomPacketPayload {
    public static final Type<PacketSirenLoopControl> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("factionfriction", "siren_loop_control"));
    public static final StreamCodec<FriendlyByteBuf, PacketSirenLoopControl> STREAM_CODEC =
            StreamCodec.of((buf, msg) -> encode(buf, msg), buf -> decode(buf));

    private final BlockPos pos;
    /**
     * When true, the receiving client starts the loop; when false, it stops the loop at the same
     * position.
     */
    private final boolean playing;

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public PacketSirenLoopControl(BlockPos pos, boolean playing) {
        this.pos = pos;
        this.playing = playing;
    }

    public static void encode(FriendlyByteBuf buf, PacketSirenLoopControl msg) {
        buf.writeBlockPos(msg.pos);
        buf.writeBoolean(msg.playing);
    }

    public static PacketSirenLoopControl decode(FriendlyByteBuf buf) {
        return new PacketSirenLoopControl(buf.readBlockPos(), buf.readBoolean());
    }

    public static void handle(PacketSirenLoopControl msg, IPayloadContext context) {
        // The work is queued so the sound manager is used on the main client thread rather than on
        // the network thread.
        context.enqueueWork(() -> {
            if (msg.playing) {
                SirenSoundManager.startLoop(msg.pos);
            } else {
                SirenSoundManager.stopLoopSilently(msg.pos);
            }
        });
    }
}
