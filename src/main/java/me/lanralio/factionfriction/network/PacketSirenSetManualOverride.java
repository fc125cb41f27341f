/*
 * Lets a client turn a siren's manual override on or off. The server checks that the sender is
 * within 256 blocks and passes canControl. It then sends a PacketSirenLoopControl with the new
 * state to each player in the same level within 256 blocks, and those clients start or stop the
 * loop locally. canControl is also called by PacketSirenPlayPass, so both siren packets follow one
 * permission rule.
 */
package me.lanralio.factionfriction.network;

import me.lanralio.factionfriction.block.SirenBlock;
import me.lanralio.factionfriction.compat.switchy.SwitchyIdentity;
import me.lanralio.factionfriction.data.FactionManager;
import me.lanralio.factionfriction.faction.Faction;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketSirenSetManualOverride implements CustomPacketPayload {
    public static final Type<PacketSirenSetManualOverride> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("factionfriction", "siren_set_manual_override"));
    public static final StreamCodec<FriendlyByteBuf, PacketSirenSetManualOverride> STREAM_CODEC =
            StreamCodec.of((buf, msg) -> encode(buf, msg), buf -> decode(buf));

    private final BlockPos pos;
    /**
     * The flag is forwarded as the loop's playing state; the handler stores nothing about it on
     * the server.
     */
    private final boolean enabled;

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public PacketSirenSetManualOverride(BlockPos pos, boolean enabled) {
        this.pos = pos;
        this.enabled = enabled;
    }

    public static void encode(FriendlyByteBuf buf, PacketSirenSetManualOverride msg) {
        buf.writeBlockPos(msg.pos);
        buf.writeBoolean(msg.enabled);
    }

    public static PacketSirenSetManualOverride decode(FriendlyByteBuf buf) {
        return new PacketSirenSetManualOverride(buf.readBlockPos(), buf.readBoolean());
    }

    public static void handle(PacketSirenSetManualOverride msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) return;

            ServerLevel level = player.serverLevel();

            // Distance check (256 blocks)
            if (player.blockPosition().distSqr(msg.pos) > 65536.0 || !canControl(player, msg.pos)) return;

            // Broadcast loop state to nearby players only
            for (ServerPlayer target : level.getPlayers(p -> p.blockPosition().closerThan(msg.pos, 256.0))) {
                FFNetwork.sendToPlayer(target, new PacketSirenLoopControl(msg.pos, msg.enabled));
            }
        });
    }

    /** Only a siren can be controlled, and only by a member of the faction whose land it stands in. */
    static boolean canControl(ServerPlayer player, BlockPos pos) {
        // The block currently at the position is checked, so a request for a siren that has been
        // broken or replaced is refused.
        if (!(player.serverLevel().getBlockState(pos).getBlock() instanceof SirenBlock)) return false;
        Faction owner = FactionManager.get(player.getServer()).getFactionByChunk(player.serverLevel(), new ChunkPos(pos));
        // When no faction owns the chunk, the owner is null and any player may control the siren.
        // In claimed land, the sender's SwitchyIdentity id must be a key in the owning faction's
        // member map.
        return owner == null || owner.getMembers().containsKey(SwitchyIdentity.id(player));
    }
}
