/*
 * Lets a client ask the server to play a single siren pass sound at a siren block. The server
 * plays it only if the sender is within 256 blocks and passes the canControl rule it shares with
 * PacketSirenSetManualOverride. The sound then plays at the siren's position in the sender's
 * level.
 */
package me.lanralio.factionfriction.network;

import me.lanralio.factionfriction.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketSirenPlayPass implements CustomPacketPayload {
    public static final Type<PacketSirenPlayPass> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("factionfriction", "siren_play_pass"));
    public static final StreamCodec<FriendlyByteBuf, PacketSirenPlayPass> STREAM_CODEC =
            StreamCodec.of((buf, msg) -> encode(buf, msg), buf -> decode(buf));

    private final BlockPos pos;

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public PacketSirenPlayPass(BlockPos pos) { this.pos = pos; }

    public static void encode(FriendlyByteBuf buf, PacketSirenPlayPass msg) { buf.writeBlockPos(msg.pos); }
    public static PacketSirenPlayPass decode(FriendlyByteBuf buf) { return new PacketSirenPlayPass(buf.readBlockPos()); }

    public static void handle(PacketSirenPlayPass msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) return;
            // Ignore requests for sirens more than 256 blocks away
            if (player.blockPosition().distSqr(msg.pos) > 65536.0 || !PacketSirenSetManualOverride.canControl(player, msg.pos)) return;
            ServerLevel level = player.serverLevel();
            // Passing null as the excluded player means the sender hears the sound too. A volume
            // above 1 extends how far the sound carries.
            level.playSound(null, msg.pos, ModSounds.SIREN_PASS.get(), SoundSource.BLOCKS, 16.0F, 1.0F);
        });
    }
}
