// Stand-in for Tensura's DimensionCutProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.projectile.magic;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class DimensionCutProjectile extends io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile {
    public DimensionCutProjectile(EntityType<? extends DimensionCutProjectile> type, Level level) { super(type, level); }

    public DimensionCutProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.DIMENSION_CUT.get(), level);
        setOwner(owner);
    }
}
