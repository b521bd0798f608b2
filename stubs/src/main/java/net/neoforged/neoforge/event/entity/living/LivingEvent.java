// Stand-in for NeoForge's LivingEvent: an event with the fields its handlers read; plain state.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class LivingEvent extends net.neoforged.neoforge.event.entity.EntityEvent {
    @Override public LivingEntity getEntity() { return (LivingEntity) super.getEntity(); }
    public LivingEvent(LivingEntity entity) { super(entity); }

    public static class LivingJumpEvent extends LivingEvent {
        public LivingJumpEvent(LivingEntity e) { super(e); }
    }

    public static class LivingVisibilityEvent extends LivingEvent {
        private final Entity lookingEntity;
        /**
         * The modifier argument is dropped here; NeoForge's event keeps it for handlers to read
         * and scale.
         */
        public LivingVisibilityEvent(LivingEntity e, Entity looking, double mod) { super(e); this.lookingEntity = looking; }
    }
}
