/*
 * Delivers the war HUD state to the client: eight flags, five ints and a trailing raid flag. On
 * arrival, handle passes every value to ClientWarHudData.update on the main thread. encode writes
 * the fields in declaration order with isRaid last. decode reads them back in the same order and
 * relies on left-to-right argument evaluation to fill the 14-argument constructor. The 13-argument
 * constructor lets callers leave isRaid out.
 */
package me.lanralio.factionfriction.network;

import me.lanralio.factionfriction.client.ClientWarHudData;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PacketSyncWarHud implements CustomPacketPayload {

    /**
     * Id "factionfriction:sync_war_hud"; both sides must register it for routing to work.
     */
    public static final CustomPacketPayload.Type<PacketSyncWarHud> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("factionfriction", "sync_war_hud"));

    public static final StreamCodec<FriendlyByteBuf, PacketSyncWarHud> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> encode(buf, msg),
            buf -> decode(buf)
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Each of the eight flags costs one byte on the wire.
     */
    private final boolean active;
    private final boolean isPrep;
    private final boolean isPaused;
    private final boolean isCapturing;
    private final boolean isDefending;
    private final boolean isSurrendering;
    private final boolean isAttackerSide;
    private final boolean isSurrenderingSide;
    /**
     * These five values use writeInt, a fixed four bytes each, so negative chunk coordinates cost
     * no more than positive ones.
     */
    private final int timeLeft;
    private final int maxTime;
    private final int blocksLeft;
    private final int chunkX;
    private final int chunkZ;
    private final boolean isRaid;

    // 13-arg convenience constructor; isRaid defaults to false
    public PacketSyncWarHud(boolean active, boolean isPrep, boolean isPaused, boolean isCapturing, boolean isDefending, boolean isSurrendering, boolean isAttackerSide, boolean isSurrenderingSide, int timeLeft, int maxTime, int blocksLeft, int chunkX, int chunkZ) {
        // Fills isRaid with false, so packets built this way show as non-raid on the client.
        this(active, isPrep, isPaused, isCapturing, isDefending, isSurrendering, isAttackerSide, isSurrenderingSide, timeLeft, maxTime, blocksLeft, chunkX, chunkZ, false);
    }

    // 14-arg full constructor
    public PacketSyncWarHud(boolean active, boolean isPrep, boolean isPaused, boolean isCapturing, boolean isDefending, boolean isSurrendering, boolean isAttackerSide, boolean isSurrenderingSide, int timeLeft, int maxTime, int blocksLeft, int chunkX, int chunkZ, boolean isRaid) {
        // Assignment order here does not matter; only encode fixes the wire order.
        this.isRaid = isRaid;
        this.active = active;
        this.isPrep = isPrep;
        this.isPaused = isPaused;
        this.isCapturing = isCapturing;
        this.isDefending = isDefending;
        this.isSurrendering = isSurrendering;
        this.isAttackerSide = isAttackerSide;
        this.isSurrenderingSide = isSurrenderingSide;
        this.timeLeft = timeLeft;
        this.maxTime = maxTime;
        this.blocksLeft = blocksLeft;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    /**
     * Each packet is 29 bytes: eight flag bytes, five four-byte ints, then the one-byte isRaid.
     */
    public static void encode(FriendlyByteBuf buf, PacketSyncWarHud msg) {
        buf.writeBoolean(msg.active);
        buf.writeBoolean(msg.isPrep);
        buf.writeBoolean(msg.isPaused);
        buf.writeBoolean(msg.isCapturing);
        buf.writeBoolean(msg.isDefending);
        buf.writeBoolean(msg.isSurrendering);
        buf.writeBoolean(msg.isAttackerSide);
        buf.writeBoolean(msg.isSurrenderingSide);
        buf.writeInt(msg.timeLeft);
        buf.writeInt(msg.maxTime);
        buf.writeInt(msg.blocksLeft);
        buf.writeInt(msg.chunkX);
        buf.writeInt(msg.chunkZ);
        // isRaid goes last, matching the final readBoolean in decode.
        buf.writeBoolean(msg.isRaid);
    }

    public static PacketSyncWarHud decode(FriendlyByteBuf buf) {
        // The positional reads map onto the constructor in order: eight booleans to active through
        // isSurrenderingSide, five ints to timeLeft through chunkZ, and the last boolean to
        // isRaid.
        return new PacketSyncWarHud(
                buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readInt(), buf.readInt(),
                buf.readInt(), buf.readInt(), buf.readInt(), buf.readBoolean()
        );
    }

    public static void handle(PacketSyncWarHud msg, IPayloadContext ctx) {
        // Applies the update on the main thread rather than the network thread.
        ctx.enqueueWork(() -> {
            ClientWarHudData.update(
                    msg.active, msg.isPrep, msg.isPaused, msg.isCapturing, msg.isDefending, msg.isSurrendering, msg.isAttackerSide, msg.isSurrenderingSide,
                    msg.timeLeft, msg.maxTime, msg.blocksLeft, msg.chunkX, msg.chunkZ, msg.isRaid
            );
        });
    }
}
