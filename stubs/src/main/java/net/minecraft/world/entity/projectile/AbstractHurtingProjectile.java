// Stand-in for Minecraft's AbstractHurtingProjectile: a projectile that flies straight, speeding up.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractHurtingProjectile extends Projectile {
    public double accelerationPower = 0.1;
    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) { super(type, level); }
    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, double x, double y, double z, Level level) { this(type, level); setPos(x, y, z); }
    public AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, double x, double y, double z, Vec3 dir, Level level) { this(type, x, y, z, level); assignDirectionalMovement(dir, accelerationPower); }
    public AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, LivingEntity owner, Vec3 dir, Level level) { this(type, owner.getX(), owner.getY(), owner.getZ(), dir, level); setOwner(owner); setRot(owner.getYRot(), owner.getXRot()); }
    private void setRot(float y, float x) { setYRot(y); setXRot(x); }
    private void assignDirectionalMovement(Vec3 dir, double power) { setDeltaMovement(dir.normalize().scale(power)); hasImpulse = true; }
    protected float getInertia() { return 0.95f; }
    protected float getLiquidInertia() { return 0.8f; }
    /**
     * Unlike Minecraft, this tick never sets the projectile alight and spawns no trail particles.
     */
    @Override public void tick() {
        super.tick();
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit.getType() != HitResult.Type.MISS) hitTargetOrDeflectSelf(hit);
        if (isRemoved()) return;
        Vec3 v = getDeltaMovement();
        move(MoverType.SELF, v);
        updateRotation();
        setDeltaMovement(v.add(v.normalize().scale(accelerationPower)).scale(isInWater() ? getLiquidInertia() : getInertia()));
    }
}
