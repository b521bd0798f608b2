// Stand-in for Tensura's PlasmaBallProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.projectile.magic;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class PlasmaBallProjectile extends io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile {
    public PlasmaBallProjectile(EntityType<? extends PlasmaBallProjectile> type, Level level) { super(type, level); }

    public PlasmaBallProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.PLASMA_BALL.get(), level);
        setOwner(owner);
    }
}
