/*
 * Carries a client's attack plan: an operation name, a list of target chunk positions with a
 * percentage allocation for each, and a flag for saving the plan as a draft. The codec writes the
 * name, the flag and a count, then each chunk paired with its allocation. The handler passes the
 * decoded lists, on the server thread, to OperationLaunchService.process, which owns all further
 * checks.
 */
package me.lanralio.factionfriction.network;

import java.util.ArrayList;
import java.util.List;

import me.lanralio.factionfriction.util.OperationLaunchService;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketLaunchAttack implements CustomPacketPayload {

    public static final Type<PacketLaunchAttack> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("factionfriction", "launch_attack"));
    public static final StreamCodec<FriendlyByteBuf, PacketLaunchAttack> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> PacketLaunchAttack.encode(buf, msg),
            buf -> PacketLaunchAttack.decode(buf)
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private final String operationName;
    private final List<Long> targets;
    private final List<Integer> allocations;
    private final boolean saveDraft;

    /**
     * Single-block shortcut. It converts block coordinates to the containing chunk with floorDiv
     * so negative values round down: block x -1 gives chunk -1 and x 33 gives chunk 2. It then
     * targets that one chunk at 100 percent under the name "Operation".
     */
    public PacketLaunchAttack(int blockX, int blockZ) {
        this("Operation", List.of(ChunkPos.asLong(
                Math.floorDiv(blockX, 16),
                Math.floorDiv(blockZ, 16))), List.of(100), false);
    }

    public PacketLaunchAttack(String operationName, List<Long> targets, List<Integer> allocations, boolean saveDraft) {
        this.operationName = operationName;
        // Copies the lists, so later changes to the caller's lists do not alter the packet.
        this.targets = new ArrayList<>(targets);
        this.allocations = new ArrayList<>(allocations);
        this.saveDraft = saveDraft;
    }

    public static void encode(final FriendlyByteBuf buf, final PacketLaunchAttack msg) {
        // The 32-character cap must match decode's readUtf(32), which refuses longer names.
        buf.writeUtf(msg.operationName, 32);
        buf.writeBoolean(msg.saveDraft);
        buf.writeVarInt(msg.targets.size());
        for (int i = 0; i < msg.targets.size(); i++) {
            buf.writeLong(msg.targets.get(i));
            // A target past the end of allocations is sent with allocation 0, keeping targets and
            // allocations paired one to one on the wire.
            buf.writeVarInt(i < msg.allocations.size() ? msg.allocations.get(i) : 0);
        }
    }

    public static PacketLaunchAttack decode(final FriendlyByteBuf buf) {
        String name = buf.readUtf(32);
        boolean draft = buf.readBoolean();
        // A sender count above 64 is clamped, so at most the first 64 chunk and allocation pairs
        // are read.
        int count = Math.min(buf.readVarInt(), 64);
        List<Long> chunks = new ArrayList<>();
        List<Integer> allocations = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            chunks.add(buf.readLong());
            allocations.add(buf.readVarInt());
        }
        return new PacketLaunchAttack(name, chunks, allocations, draft);
    }

    public static void handle(final PacketLaunchAttack msg, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> OperationLaunchService.process((ServerPlayer) ctx.player(), msg.operationName, msg.targets, msg.allocations, msg.saveDraft));
    }
}
