// Stand-in for NeoForge's NetworkRegistry: every registered payload type, looked up by its id.
package net.neoforged.neoforge.network.registration;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private static final Map<ResourceLocation, Registration<?>> REGISTRATIONS = new LinkedHashMap<>();

    private NetworkRegistry() {
    }

    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type, PacketFlow flow,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {

        // Encodes the payload into a new buffer and decodes it back, as the connection does;
        // bytes left unread fail, as in the game.
        public T transfer(CustomPacketPayload payload) {
            FriendlyByteBuf buf = new FriendlyByteBuf();
            codec.encode(buf, cast(payload));
            T decoded = codec.decode(buf);
            if (buf.readableBytes() > 0) {
                throw new IllegalStateException("Payload " + type.id() + " was larger than expected, found "
                        + buf.readableBytes() + " bytes extra");
            }
            return decoded;
        }

        public void handle(CustomPacketPayload payload, IPayloadContext context) {
            handler.handle(cast(payload), context);
        }

        @SuppressWarnings("unchecked")
        private T cast(CustomPacketPayload payload) {
            if (!payload.type().id().equals(type.id())) {
                throw new IllegalArgumentException("Payload of type " + payload.type().id() + " given to " + type.id());
            }
            return (T) payload;
        }
    }

    /**
     * Registration stays open for as long as the JVM runs in this stub, unlike NeoForge, which
     * throws when a payload is registered after its registration phase has ended.
     */
    static synchronized void register(Registration<?> registration) {
        ResourceLocation id = registration.type().id();
        if (REGISTRATIONS.putIfAbsent(id, registration) != null) {
            throw new IllegalStateException("Payload type " + id + " is already registered");
        }
    }

    public static synchronized Registration<?> get(ResourceLocation id) {
        Registration<?> registration = REGISTRATIONS.get(id);
        if (registration == null) {
            throw new IllegalStateException("Payload type " + id + " is not registered");
        }
        return registration;
    }

    public static synchronized Collection<Registration<?>> getRegistrations() {
        return List.copyOf(REGISTRATIONS.values());
    }
}
