/*
 * A client-to-server shop request that names a block position, an action code, and the sale and
 * price item text with their counts. On the server, every field is passed unchanged to
 * ShopService.action on the main thread. The codec limits both strings to 256 characters when
 * writing and reading them.
 */
package me.lanralio.factionfriction.network;

import me.lanralio.factionfriction.shop.ShopService;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PacketShopAction(BlockPos pos, int action, String sale, int saleCount, String price, int priceCount)
        implements CustomPacketPayload {
    public static final Type<PacketShopAction> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("factionfriction", "shop_action"));
    public static final StreamCodec<FriendlyByteBuf, PacketShopAction> STREAM_CODEC =
            StreamCodec.of((buf, msg) -> encode(buf, msg), buf -> decode(buf));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void encode(FriendlyByteBuf b, PacketShopAction p) {
        // Each field is written in the same order that decode reads it back; the position comes
        // first, then the action, then each string followed by its count.
        b.writeBlockPos(p.pos); b.writeInt(p.action); b.writeUtf(p.sale, 256); b.writeInt(p.saleCount); b.writeUtf(p.price, 256); b.writeInt(p.priceCount);
    }
    public static PacketShopAction decode(FriendlyByteBuf b) {
        return new PacketShopAction(b.readBlockPos(), b.readInt(), b.readUtf(256), b.readInt(), b.readUtf(256), b.readInt());
    }

    public static void handle(PacketShopAction p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // The pattern match skips the call when the context player is not a ServerPlayer,
            // including when it is null.
            if (ctx.player() instanceof ServerPlayer sp) {
                ShopService.action(sp, p.pos, p.action, p.sale, p.saleCount, p.price, p.priceCount);
            }
        });
    }
}
