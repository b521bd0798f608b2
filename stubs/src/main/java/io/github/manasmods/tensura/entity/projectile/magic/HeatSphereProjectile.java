// Stand-in for Tensura's HeatSphereProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.projectile.magic;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class HeatSphereProjectile extends io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile {
    public HeatSphereProjectile(EntityType<? extends HeatSphereProjectile> type, Level level) { super(type, level); }

    public HeatSphereProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.HEAT_SPHERE.get(), level);
        setOwner(owner);
    }
}
