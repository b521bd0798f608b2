// Stand-in for Tensura's BulletProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.projectile.magic;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Fires from the right hand unless the three-argument constructor passes false for rightHand.
 */
public class BulletProjectile extends io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile {
    public BulletProjectile(EntityType<? extends BulletProjectile> type, Level level) { super(type, level); }

    public BulletProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.BULLET.get(), level);
        setOwner(owner);
    }

    private boolean rightHand = true;

    public BulletProjectile(Level level, net.minecraft.world.entity.LivingEntity shooter, boolean rightHand) {
        this(level, shooter);
        this.rightHand = rightHand;
    }

}
