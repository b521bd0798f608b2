// Stand-in for Tensura's FireLanceProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.projectile.magic;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class FireLanceProjectile extends io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile {
    public FireLanceProjectile(EntityType<? extends FireLanceProjectile> type, Level level) { super(type, level); }

    public FireLanceProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.FIRE_LANCE.get(), level);
        setOwner(owner);
    }
}
