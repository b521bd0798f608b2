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
        private double visibilityModifier;
        private final Entity lookingEntity;
        public LivingVisibilityEvent(LivingEntity e, Entity looking, double mod) { super(e); this.lookingEntity = looking; this.visibilityModifier = mod; }
        public double getVisibilityModifier() { return visibilityModifier; }
        public void setVisibilityModifier(double visibilityModifier) { this.visibilityModifier = visibilityModifier; }
        public Entity getLookingEntity() { return lookingEntity; }
        public void modifyVisibility(double mod) { visibilityModifier *= mod; }
    }
}
