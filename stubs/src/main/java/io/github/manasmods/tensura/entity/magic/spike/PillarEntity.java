// Stand-in for Tensura's PillarEntity: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.magic.spike;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class PillarEntity extends io.github.manasmods.tensura.entity.TensuraProjectile {
    public PillarEntity(EntityType<? extends PillarEntity> type, Level level) { super(type, level); }

    /** Hurts an entity touching the pillar. */
    protected boolean dealContactDamage(net.minecraft.world.entity.Entity target, float damage) { return target.hurt(getDamageSource(), damage); }
}
