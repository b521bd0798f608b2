// Stand-in for Tensura's FireBallProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.projectile.magic;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class FireBallProjectile extends io.github.manasmods.tensura.entity.projectile.magic.FireBoltProjectile {
    public FireBallProjectile(EntityType<? extends FireBallProjectile> type, Level level) { super(type, level); }

    public FireBallProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.FIRE_BALL.get(), level);
        setOwner(owner);
    }
}
