// Stand-in for Tensura's PoisonBallProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.projectile.magic;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class PoisonBallProjectile extends io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile {
    public PoisonBallProjectile(EntityType<? extends PoisonBallProjectile> type, Level level) { super(type, level); }

    public PoisonBallProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.POISON_BALL.get(), level);
        setOwner(owner);
    }
}
