// Stand-in for NeoForge's PacketDistributor: sends payloads through their registered codec between the server and the one client in this JVM.
package net.neoforged.neoforge.network;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    /** From the client: the server handler runs with the client's server-side player. */
    public static void sendToServer(CustomPacketPayload payload) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) throw new IllegalStateException("Cannot send serverbound payloads on the client without a connection");
        deliver(payload, PacketFlow.SERVERBOUND, connection.getServerPlayer());
    }

    /**
     * From the server: the payload is recorded for the player and, when the client is logged in as
     * that player, the client handler runs with the client's player.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        NetworkRegistry.Registration<?> registration = registration(payload, PacketFlow.CLIENTBOUND);
        CustomPacketPayload received = registration.transfer(payload);
        player.getReceivedPayloads().add(received);
        Minecraft minecraft = Minecraft.getInstance();
        ClientPacketListener connection = minecraft.getConnection();
        // The handler runs before this returns; NeoForge only queues the packet on the connection.
        if (connection != null && connection.getServerPlayer() == player) registration.handle(received, new Context(minecraft.player));
    }

    public static void sendToAllPlayers(CustomPacketPayload payload) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) sendToPlayer(player, payload);
    }

    private static void deliver(CustomPacketPayload payload, PacketFlow flow, Player receiver) {
        NetworkRegistry.Registration<?> registration = registration(payload, flow);
        registration.handle(registration.transfer(payload), new Context(receiver));
    }

    private static NetworkRegistry.Registration<?> registration(CustomPacketPayload payload, PacketFlow flow) {
        NetworkRegistry.Registration<?> registration = NetworkRegistry.get(payload.type().id());
        if (registration.flow() != flow) throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to be sent " + flow);
        return registration;
    }

    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            // Runs at once on the caller's thread; NeoForge's context queues it on the receiving
            // main thread.
            task.run();
            return CompletableFuture.completedFuture(null);
        }
    }
}
