// Stand-in for Tensura's ThunderLanceProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.projectile.magic;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ThunderLanceProjectile extends io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile {
    public ThunderLanceProjectile(EntityType<? extends ThunderLanceProjectile> type, Level level) { super(type, level); }

    public ThunderLanceProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.THUNDER_LANCE.get(), level);
        setOwner(owner);
    }
}
