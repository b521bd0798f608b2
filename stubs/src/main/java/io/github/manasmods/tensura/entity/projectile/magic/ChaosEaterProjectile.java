// Stand-in for Tensura's ChaosEaterProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.projectile.magic;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ChaosEaterProjectile extends io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile {
    public ChaosEaterProjectile(EntityType<? extends ChaosEaterProjectile> type, Level level) { super(type, level); }

    public ChaosEaterProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.CHAOS_EATER.get(), level);
        setOwner(owner);
    }

    /** Places this beam on a ring of {@code count} beams around its owner. */
    public void setUpStartPos(int count, int index, float radius) {
        if (getOwner() == null) return;
        double a = Math.PI * 2 * index / Math.max(1, count);
        setPos(getOwner().getX() + Math.cos(a) * radius, getOwner().getEyeY(), getOwner().getZ() + Math.sin(a) * radius);
    }
}
