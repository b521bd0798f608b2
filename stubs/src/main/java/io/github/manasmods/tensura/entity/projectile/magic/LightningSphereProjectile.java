// Stand-in for Tensura's LightningSphereProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.projectile.magic;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class LightningSphereProjectile extends io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile {
    public LightningSphereProjectile(EntityType<? extends LightningSphereProjectile> type, Level level) { super(type, level); }

    public LightningSphereProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.LIGHTNING_SPHERE.get(), level);
        setOwner(owner);
    }
}
