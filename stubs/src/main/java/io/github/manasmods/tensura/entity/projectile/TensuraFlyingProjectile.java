// Stand-in for Tensura's TensuraFlyingProjectile: a projectile that may start beside its shooter.
package io.github.manasmods.tensura.entity.projectile;

import io.github.manasmods.tensura.entity.TensuraProjectile;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class TensuraFlyingProjectile extends TensuraProjectile {
    public enum PositionDirection { LEFT, MIDDLE, RIGHT }

    public TensuraFlyingProjectile(EntityType<? extends TensuraFlyingProjectile> type, Level level) { super(type, level); }

    /** Places the projectile at the shooter's eyes, shifted to the given side. */
    public void setPosDirection(LivingEntity shooter, PositionDirection direction) {
        Vec3 side = shooter.getLookAngle().cross(new Vec3(0, 1, 0)).normalize().scale(direction == PositionDirection.LEFT ? -1 : direction == PositionDirection.RIGHT ? 1 : 0);
        setPos(shooter.getX() + side.x, shooter.getEyeY() - 0.1, shooter.getZ() + side.z);
    }
}
