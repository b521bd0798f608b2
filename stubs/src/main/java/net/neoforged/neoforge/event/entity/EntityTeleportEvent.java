// Stand-in for NeoForge's EntityTeleportEvent: an event with the fields its handlers read; plain state.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.ICancellableEvent;

public class EntityTeleportEvent extends EntityEvent implements ICancellableEvent {
    private double targetX;
    private double targetY;
    private double targetZ;
    public EntityTeleportEvent(Entity entity, double targetX, double targetY, double targetZ) { super(entity); this.targetX = targetX; this.targetY = targetY; this.targetZ = targetZ; }
    public double getTargetX() { return targetX; }
    public double getTargetY() { return targetY; }
    public double getTargetZ() { return targetZ; }
    public Vec3 getTarget() { return new Vec3(targetX, targetY, targetZ); }
    public Vec3 getPrev() { return getEntity().position(); }

    public static class TeleportCommand extends EntityTeleportEvent {
        public TeleportCommand(Entity entity, double targetX, double targetY, double targetZ) { super(entity, targetX, targetY, targetZ); }
    }

    public static class SpreadPlayersCommand extends EntityTeleportEvent {
        public SpreadPlayersCommand(Entity entity, double targetX, double targetY, double targetZ) { super(entity, targetX, targetY, targetZ); }
    }

    public static class ChorusFruit extends EntityTeleportEvent {
        @Override public LivingEntity getEntity() { return (LivingEntity) super.getEntity(); }
        public ChorusFruit(LivingEntity entity, double targetX, double targetY, double targetZ) { super(entity, targetX, targetY, targetZ); }
    }

    public static class EnderPearl extends EntityTeleportEvent {
        /**
         * Takes only the entity and target here; NeoForge's EnderPearl also carries the thrown
         * pearl, the hit result and an attack damage that handlers can change.
         */
        public EnderPearl(Entity entity, double targetX, double targetY, double targetZ) { super(entity, targetX, targetY, targetZ); }
    }
}
