// Stand-in for Tensura's FireBoltProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.projectile.magic;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class FireBoltProjectile extends io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile {
    public FireBoltProjectile(EntityType<? extends FireBoltProjectile> type, Level level) { super(type, level); }

    public FireBoltProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.FIRE_BOLT.get(), level);
        setOwner(owner);
    }
}
