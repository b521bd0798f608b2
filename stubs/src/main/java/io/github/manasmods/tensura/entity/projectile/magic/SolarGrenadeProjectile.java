// Stand-in for Tensura's SolarGrenadeProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.projectile.magic;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SolarGrenadeProjectile extends io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile {
    public SolarGrenadeProjectile(EntityType<? extends SolarGrenadeProjectile> type, Level level) { super(type, level); }

    public SolarGrenadeProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.SOLAR_GRENADE.get(), level);
        setOwner(owner);
    }
}
