// Stand-in for Tensura's ChaosEaterProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.projectile.magic;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ChaosEaterProjectile extends io.github.manasmods.tensura.entity.TensuraProjectile {
    public ChaosEaterProjectile(EntityType<? extends ChaosEaterProjectile> type, Level level) { super(type, level); }

    public ChaosEaterProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.CHAOS_EATER.get(), level);
        setOwner(owner);
    }
}
