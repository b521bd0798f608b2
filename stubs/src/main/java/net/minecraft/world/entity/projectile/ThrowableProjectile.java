// Stand-in for Minecraft's ThrowableProjectile: a projectile thrown in an arc.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) { super(type, level); }
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, double x, double y, double z, Level level) { this(type, level); setPos(x, y, z); }
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, LivingEntity shooter, Level level) { this(type, shooter.getX(), shooter.getEyeY() - 0.1, shooter.getZ(), level); setOwner(shooter); }
    @Override protected double getDefaultGravity() { return 0.03; }
    @Override public void tick() {
        super.tick();
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit.getType() != HitResult.Type.MISS) hitTargetOrDeflectSelf(hit);
        if (isRemoved()) return;
        Vec3 v = getDeltaMovement();
        move(MoverType.SELF, v);
        updateRotation();
        // This stub spawns no bubble particles in water, unlike Minecraft, which does as the speed
        // drops to 0.8.
        setDeltaMovement(v.scale(isInWater() ? 0.8 : 0.99));
        applyGravity();
    }
}
