// Stand-in for NeoForge's VanillaGameEvent: an event with the fields its handlers read; plain state.
package net.neoforged.neoforge.event;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class VanillaGameEvent extends Event implements ICancellableEvent {
    private final Level level;
    private final Holder<net.minecraft.world.level.gameevent.GameEvent> vanillaEvent;
    private final Vec3 eventPosition;
    private final net.minecraft.world.level.gameevent.GameEvent.Context context;
    public VanillaGameEvent(Level level, Holder<net.minecraft.world.level.gameevent.GameEvent> vanillaEvent, Vec3 eventPosition, net.minecraft.world.level.gameevent.GameEvent.Context context) { this.level = level; this.vanillaEvent = vanillaEvent; this.eventPosition = eventPosition; this.context = context; }
    public Level getLevel() { return level; }
    public Holder<net.minecraft.world.level.gameevent.GameEvent> getVanillaEvent() { return vanillaEvent; }
    public Vec3 getEventPosition() { return eventPosition; }
    public net.minecraft.world.level.gameevent.GameEvent.Context getContext() { return context; }
    public Entity getCause() { return context.sourceEntity(); }
}
