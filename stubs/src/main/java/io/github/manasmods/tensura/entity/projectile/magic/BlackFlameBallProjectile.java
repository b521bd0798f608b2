// Stand-in for Tensura's BlackFlameBallProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.projectile.magic;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class BlackFlameBallProjectile extends io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile {
    public BlackFlameBallProjectile(EntityType<? extends BlackFlameBallProjectile> type, Level level) { super(type, level); }

    public BlackFlameBallProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.BLACK_FLAME_BALL.get(), level);
        setOwner(owner);
    }
}
