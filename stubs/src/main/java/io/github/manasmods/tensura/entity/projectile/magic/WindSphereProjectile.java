// Stand-in for Tensura's WindSphereProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.projectile.magic;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class WindSphereProjectile extends io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile {
    public WindSphereProjectile(EntityType<? extends WindSphereProjectile> type, Level level) { super(type, level); }

    public WindSphereProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.WIND_SPHERE.get(), level);
        setOwner(owner);
    }
}
