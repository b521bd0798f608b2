// Stand-in for Tensura's WaterBallProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.projectile.magic;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class WaterBallProjectile extends io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile {
    public WaterBallProjectile(EntityType<? extends WaterBallProjectile> type, Level level) { super(type, level); }

    public WaterBallProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.WATER_BALL.get(), level);
        setOwner(owner);
    }
}
