// Stand-in for Tensura's DisintegrationEntity: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.magic.barrier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class DisintegrationEntity extends io.github.manasmods.tensura.entity.magic.barrier.BarrierEntity {
    public DisintegrationEntity(EntityType<? extends DisintegrationEntity> type, Level level) { super(type, level); }

    public DisintegrationEntity(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.DISINTEGRATION.get(), level);
        setOwner(owner);
    }

    /** Public here: abilities ask the pillar whether it may hit a target. */
    @Override public boolean canHitEntity(Entity target) { return super.canHitEntity(target); }

    /** Living entities inside the pillar (its size as radius, its height upwards). */
    public java.util.List<net.minecraft.world.entity.LivingEntity> getAffectedEntities() {
        return level().getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class, new net.minecraft.world.phys.AABB(getX() - size, getY(), getZ() - size, getX() + size, getY() + height, getZ() + size), this::canHitEntity);
    }
}
