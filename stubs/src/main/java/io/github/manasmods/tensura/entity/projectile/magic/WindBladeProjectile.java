// Stand-in for Tensura's WindBladeProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.projectile.magic;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class WindBladeProjectile extends io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile {
    public WindBladeProjectile(EntityType<? extends WindBladeProjectile> type, Level level) { super(type, level); }

    public WindBladeProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.WIND_BLADE.get(), level);
        setOwner(owner);
    }
}
