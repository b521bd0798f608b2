// Stand-in for NeoForge's EntityTickEvent: fired around each entity tick.
package net.neoforged.neoforge.event.tick;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.ICancellableEvent;

public class EntityTickEvent extends net.neoforged.neoforge.event.entity.EntityEvent {
    public EntityTickEvent(Entity entity) { super(entity); }

    public static class Pre extends EntityTickEvent implements ICancellableEvent {
        public Pre(Entity entity) { super(entity); }
    }

    public static class Post extends EntityTickEvent {
        public Post(Entity entity) { super(entity); }
    }
}
