// Stand-in for Tensura's FlameOrbProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.projectile.magic;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class FlameOrbProjectile extends io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile {
    public FlameOrbProjectile(EntityType<? extends FlameOrbProjectile> type, Level level) { super(type, level); }

    public FlameOrbProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.FLAME_ORB.get(), level);
        setOwner(owner);
    }
}
