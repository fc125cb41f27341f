// Stand-in for NeoForge's IPayloadContext: what a payload handler knows about the packet it handles.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    // On the server: the sending player; on the client: the client's own player.
    Player player();

    // Runs the task on the main thread of the receiving side.
    CompletableFuture<Void> enqueueWork(Runnable task);
}
