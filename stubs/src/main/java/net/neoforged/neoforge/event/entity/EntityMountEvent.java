// Stand-in for NeoForge's EntityMountEvent: an event with the fields its handlers read; plain state.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;

public class EntityMountEvent extends EntityEvent implements ICancellableEvent {
    private final Entity entityMounting;
    private final Entity entityBeingMounted;
    private final Level level;
    private final boolean mounting;
    public EntityMountEvent(Entity entity, Entity entityMounting, Entity entityBeingMounted, Level level, boolean mounting) { super(entity); this.entityMounting = entityMounting; this.entityBeingMounted = entityBeingMounted; this.level = level; this.mounting = mounting; }
    public Entity getEntityMounting() { return entityMounting; }
    public Entity getEntityBeingMounted() { return entityBeingMounted; }
    public Level getLevel() { return level; }
    public boolean isDismounting() { return !mounting; }
}
