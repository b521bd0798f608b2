// Stand-in for NeoForge's ServerTickEvent: fired around each server tick.
package net.neoforged.neoforge.event.tick;

import java.util.function.BooleanSupplier;
import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

public class ServerTickEvent extends Event {
    private final BooleanSupplier haveTime;
    private final MinecraftServer server;
    public ServerTickEvent(BooleanSupplier haveTime, MinecraftServer server) { this.haveTime = haveTime; this.server = server; }
    public MinecraftServer getServer() { return server; }
    public boolean hasTime() { return haveTime.getAsBoolean(); }

    public static class Pre extends ServerTickEvent {
        public Pre(BooleanSupplier haveTime, MinecraftServer server) { super(haveTime, server); }
    }

    public static class Post extends ServerTickEvent {
        public Post(BooleanSupplier haveTime, MinecraftServer server) { super(haveTime, server); }
    }
}
