// Stand-in for FML's parallel setup events: work handed to enqueueWork is kept until the host runs it.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class ParallelDispatchEvent extends Event implements IModBusEvent {
    private final List<Runnable> work = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable r) {
        CompletableFuture<Void> f = new CompletableFuture<>();
        work.add(() -> { try { r.run(); f.complete(null); } catch (RuntimeException e) { f.completeExceptionally(e); throw e; } });
        return f;
    }

    public <T> CompletableFuture<T> enqueueWork(Supplier<T> s) {
        CompletableFuture<T> f = new CompletableFuture<>();
        work.add(() -> f.complete(s.get()));
        return f;
    }

    /** Runs the enqueued work in order, and the work that work enqueues (the host calls this after posting the event). */
    public void runEnqueuedWork() {
        while (!work.isEmpty()) {
            List<Runnable> copy = new ArrayList<>(work);
            work.clear();
            copy.forEach(Runnable::run);
        }
    }
}
