package me.lanralio.factionfriction.network;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import me.lanralio.factionfriction.client.ClientAttackGlowData;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → Client: attack glow data.
 *
 * <p>Carries the allied and tracked player UUIDs plus a glow duration in ticks,
 * which the client passes on to {@link ClientAttackGlowData}.</p>
 */
public class PacketSyncAttackGlow implements CustomPacketPayload {

    public static final Type<PacketSyncAttackGlow> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("factionfriction", "sync_attack_glow"));
    public static final StreamCodec<FriendlyByteBuf, PacketSyncAttackGlow> STREAM_CODEC = StreamCodec.of((buf, msg) -> encode(buf, msg), PacketSyncAttackGlow::decode);

    private final Set<UUID> allies;
    private final Set<UUID> tracked;
    private final int       durationTicks;

    @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Constructs this network component with the provided runtime dependencies.
     */
    public PacketSyncAttackGlow(Set<UUID> allies, Set<UUID> tracked,
                                int durationTicks) {
        this.allies        = allies;
        this.tracked       = tracked;
        this.durationTicks = durationTicks;
    }

    /**
     * Writes data for this packet into the provided Minecraft friendly byte buffer wrapper.
     */
    public static void encode(FriendlyByteBuf buf, PacketSyncAttackGlow msg) {
        // Sizes are written as ints ahead of each set so decode can split the two UUID lists;
        // order is allies, tracked, then duration.
        buf.writeInt(msg.allies.size());
        for (UUID id : msg.allies) buf.writeUUID(id);
        buf.writeInt(msg.tracked.size());
        for (UUID id : msg.tracked) buf.writeUUID(id);
        buf.writeInt(msg.durationTicks);
    }

    /**
     * Returns a new packet instance decoded from a buffer.
     */
    public static PacketSyncAttackGlow decode(FriendlyByteBuf buf) {
        // Reads in exactly the order encode wrote; swapping the two lists would mix allies and
        // tracked players.
        int allyCount = buf.readInt();
        List<UUID> allies = new ArrayList<>();
        for (int i = 0; i < allyCount; i++) allies.add(buf.readUUID());
        int trackedCount = buf.readInt();
        List<UUID> tracked = new ArrayList<>();
        for (int i = 0; i < trackedCount; i++) tracked.add(buf.readUUID());
        int duration = buf.readInt();
        // Rebuilding as sets drops any duplicate UUIDs that were sent.
        return new PacketSyncAttackGlow(new HashSet<>(allies), new HashSet<>(tracked), duration);
    }

    /**
     * Updates the client-side attack glow data.
     *
     * @param msg     the packet message
     * @param context the network context
     */
    public static void handle(PacketSyncAttackGlow msg, IPayloadContext context) {
        // Applied on the client main thread, replacing both sets and the duration in a single
        // call.
        context.enqueueWork(() -> ClientAttackGlowData.update(msg.allies, msg.tracked, msg.durationTicks));
    }
}
