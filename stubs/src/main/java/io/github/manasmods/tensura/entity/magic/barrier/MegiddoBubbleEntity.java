// Stand-in for Tensura's MegiddoBubbleEntity: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.magic.barrier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MegiddoBubbleEntity extends io.github.manasmods.tensura.entity.magic.barrier.BarrierEntity {
    public MegiddoBubbleEntity(EntityType<? extends MegiddoBubbleEntity> type, Level level) { super(type, level); }

    public MegiddoBubbleEntity(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.MEGIDDO_BUBBLE.get(), level);
        setOwner(owner);
    }

    private float startX, startY, startZ;
    public void setStartBeamOffset(float x, float y, float z) { startX = x; startY = y; startZ = z; }
    /** Fires a light beam at the target from the bubble. */
    public void startNewBeam(net.minecraft.world.entity.LivingEntity target) {
        setTarget(target);
        target.hurt(getDamageSource(), getDamage());
    }
}
