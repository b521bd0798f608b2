// Stand-in for Tensura's IceLanceProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.projectile.magic;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class IceLanceProjectile extends io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile {
    public IceLanceProjectile(EntityType<? extends IceLanceProjectile> type, Level level) { super(type, level); }

    public IceLanceProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.ICE_LANCE.get(), level);
        setOwner(owner);
    }
}
