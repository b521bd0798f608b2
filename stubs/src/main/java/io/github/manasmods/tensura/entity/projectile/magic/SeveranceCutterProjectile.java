// Stand-in for Tensura's SeveranceCutterProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.projectile.magic;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Places the cutter 0.1 below the shooter's eyes, one block along look×up for RIGHT, against it
 * for LEFT, none for MIDDLE.
 */
public class SeveranceCutterProjectile extends io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile {
    public SeveranceCutterProjectile(EntityType<? extends SeveranceCutterProjectile> type, Level level) { super(type, level); }

    public SeveranceCutterProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.SEVERANCE_CUTTER.get(), level);
        setOwner(owner);
    }

    /** Places the cutter at the shooter's eyes, shifted to the given side. */
    public void setPosDirection(net.minecraft.world.entity.LivingEntity shooter, io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile.PositionDirection direction) {
        net.minecraft.world.phys.Vec3 side = shooter.getLookAngle().cross(new net.minecraft.world.phys.Vec3(0, 1, 0)).normalize()
                .scale(direction == io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile.PositionDirection.LEFT ? -1 : direction == io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile.PositionDirection.RIGHT ? 1 : 0);
        setPos(shooter.getX() + side.x, shooter.getEyeY() - 0.1, shooter.getZ() + side.z);
    }
}
