// Stand-in for Tensura's FlameSphereProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.projectile.magic;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class FlameSphereProjectile extends io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile {
    public FlameSphereProjectile(EntityType<? extends FlameSphereProjectile> type, Level level) { super(type, level); }

    public FlameSphereProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.FLAME_SPHERE.get(), level);
        setOwner(owner);
    }
}
