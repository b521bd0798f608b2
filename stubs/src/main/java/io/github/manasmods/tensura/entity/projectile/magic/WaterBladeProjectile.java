// Stand-in for Tensura's WaterBladeProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.projectile.magic;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class WaterBladeProjectile extends io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile {
    public WaterBladeProjectile(EntityType<? extends WaterBladeProjectile> type, Level level) { super(type, level); }

    public WaterBladeProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.WATER_BLADE.get(), level);
        setOwner(owner);
    }
}
