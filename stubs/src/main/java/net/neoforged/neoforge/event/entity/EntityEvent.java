// Stand-in for NeoForge's EntityEvent: an event with the fields its handlers read; plain state.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

public class EntityEvent extends Event {
    private final Entity entity;
    public EntityEvent(Entity entity) { this.entity = entity; }
    public Entity getEntity() { return entity; }

    public static class Size extends EntityEvent {
        private final net.minecraft.world.entity.Pose pose;
        /**
         * Kept with no getter, unlike NeoForge, which offers getOldSize.
         */
        private final net.minecraft.world.entity.EntityDimensions oldSize;
        private net.minecraft.world.entity.EntityDimensions newSize;
        public Size(Entity entity, net.minecraft.world.entity.Pose pose, net.minecraft.world.entity.EntityDimensions oldSize, net.minecraft.world.entity.EntityDimensions newSize) { super(entity); this.pose = pose; this.oldSize = oldSize; this.newSize = newSize; }
        public net.minecraft.world.entity.Pose getPose() { return pose; }
        public void setNewSize(net.minecraft.world.entity.EntityDimensions newSize) { this.newSize = newSize; }
        public net.minecraft.world.entity.EntityDimensions getNewSize() { return newSize; }
    }

    public static class EntityConstructing extends EntityEvent {
        public EntityConstructing(Entity entity) { super(entity); }
    }
}
