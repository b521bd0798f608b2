// Stand-in for Tensura's StoneShotProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.projectile.magic;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class StoneShotProjectile extends io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile {
    public StoneShotProjectile(EntityType<? extends StoneShotProjectile> type, Level level) { super(type, level); }

    public StoneShotProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.STONE_SHOT.get(), level);
        setOwner(owner);
    }
}
