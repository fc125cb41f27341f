/*
 * Tells the client to open a shop screen for a block position, carrying the sold item string and
 * the price item string, each with a count. encode and decode agree on the field order: position,
 * sale, sale count, price, price count. Both strings are capped at 256 characters. handle queues
 * the work onto the main thread, and only on the client distribution does it reach the nested
 * holder, which builds a ShopScreen from the record's components.
 */
package me.lanralio.factionfriction.network;

import me.lanralio.factionfriction.client.ui.ShopScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PacketOpenShop(
        BlockPos pos,
        String sale,
        int saleCount,
        String price,
        int priceCount
) implements CustomPacketPayload {

    public static final Type<PacketOpenShop> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("factionfriction", "open_shop"));

    public static final StreamCodec<FriendlyByteBuf, PacketOpenShop> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> encode(buf, msg),
                    buf -> decode(buf)
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    // === Encoding ===
    public static void encode(FriendlyByteBuf buf, PacketOpenShop msg) {
        // The order here must match decode's constructor arguments, because swapping the two
        // string/int pairs would swap sale and price on the client.
        buf.writeBlockPos(msg.pos);
        buf.writeUtf(msg.sale, 256);
        buf.writeInt(msg.saleCount);
        buf.writeUtf(msg.price, 256);
        buf.writeInt(msg.priceCount);
    }

    // === Decoding ===
    public static PacketOpenShop decode(FriendlyByteBuf buf) {
        // Arguments are read left to right, so each read lines up with the corresponding write in
        // encode.
        return new PacketOpenShop(
                buf.readBlockPos(),
                buf.readUtf(256),
                buf.readInt(),
                buf.readUtf(256),
                buf.readInt()
        );
    }

    // === Client-side handling ===
    public static void handle(PacketOpenShop msg, IPayloadContext ctx) {
        // Netty thread -> marshal to client main thread
        ctx.enqueueWork(() -> {
            // Only open on CLIENT dist; do NOT touch client classes on server.
            if (FMLEnvironment.dist == Dist.CLIENT) {
                // Client classes are named only inside ClientHandler, and this dist check keeps
                // that class from running anywhere but the client.
                ClientHandler.open(msg);
            }
        });
    }

    /** Prevents class-loading the Screen on a dedicated server */
    private static final class ClientHandler {
        /**
         * Replaces whatever screen is currently open, passing the record fields in the same order
         * as the record's components.
         */
        private static void open(PacketOpenShop msg) {
            Minecraft.getInstance().setScreen(new ShopScreen(
                    msg.pos, msg.sale, msg.saleCount, msg.price, msg.priceCount
            ));
        }
    }
}
