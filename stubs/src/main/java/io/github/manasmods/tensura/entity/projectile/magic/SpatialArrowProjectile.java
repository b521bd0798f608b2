// Stand-in for Tensura's SpatialArrowProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.projectile.magic;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SpatialArrowProjectile extends io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile {
    public SpatialArrowProjectile(EntityType<? extends SpatialArrowProjectile> type, Level level) { super(type, level); }

    public SpatialArrowProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.SPATIAL_ARROW.get(), level);
        setOwner(owner);
    }
}
