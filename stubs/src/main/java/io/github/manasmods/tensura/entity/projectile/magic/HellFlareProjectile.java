// Stand-in for Tensura's HellFlareProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.projectile.magic;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class HellFlareProjectile extends io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile {
    public HellFlareProjectile(EntityType<? extends HellFlareProjectile> type, Level level) { super(type, level); }

    public HellFlareProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.HELL_FLARE.get(), level);
        setOwner(owner);
    }
}
