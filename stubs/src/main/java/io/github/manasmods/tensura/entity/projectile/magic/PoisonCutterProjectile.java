// Stand-in for Tensura's PoisonCutterProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.projectile.magic;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class PoisonCutterProjectile extends io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile {
    public PoisonCutterProjectile(EntityType<? extends PoisonCutterProjectile> type, Level level) { super(type, level); }

    public PoisonCutterProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.POISON_CUTTER.get(), level);
        setOwner(owner);
    }
}
