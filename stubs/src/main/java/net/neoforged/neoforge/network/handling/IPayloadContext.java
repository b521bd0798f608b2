// Stand-in for NeoForge's IPayloadContext: the receiving player and the work queue of one delivered payload.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();
    PacketFlow flow();
    void reply(CustomPacketPayload payload);

    /** The stand-in runs the work at once, on the calling thread. */
    default CompletableFuture<Void> enqueueWork(Runnable task) {
        try { task.run(); return CompletableFuture.completedFuture(null); }
        catch (RuntimeException e) { return CompletableFuture.failedFuture(e); }
    }

    default <T> CompletableFuture<T> enqueueWork(Supplier<T> task) {
        try { return CompletableFuture.completedFuture(task.get()); }
        catch (RuntimeException e) { return CompletableFuture.failedFuture(e); }
    }
}
