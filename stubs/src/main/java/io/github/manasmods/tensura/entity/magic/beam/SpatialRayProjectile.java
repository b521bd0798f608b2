// Stand-in for Tensura's SpatialRayProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.magic.beam;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SpatialRayProjectile extends io.github.manasmods.tensura.entity.magic.beam.BeamProjectile {
    public SpatialRayProjectile(EntityType<? extends SpatialRayProjectile> type, Level level) { super(type, level); }

    public SpatialRayProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.SPATIAL_RAY.get(), level);
        setOwner(owner);
    }
}
