// Stand-in for Minecraft's Projectile: an entity shot by an owner, with hit hooks.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity implements TraceableEntity {
    private UUID ownerUUID;
    private Entity cachedOwner;
    private boolean leftOwner, hasBeenShot;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }
    public void setOwner(Entity owner) { cachedOwner = owner; ownerUUID = owner == null ? null : owner.getUUID(); }
    @Override public Entity getOwner() {
        if (cachedOwner != null && !cachedOwner.isRemoved()) return cachedOwner;
        if (ownerUUID != null && level() instanceof ServerLevel sl) { cachedOwner = sl.getEntity(ownerUUID); return cachedOwner; }
        return null;
    }
    public boolean ownedBy(Entity e) { return e != null && e.getUUID().equals(ownerUUID); }
    public Entity getEffectSource() { return getOwner() != null ? getOwner() : this; }
    @Override public void tick() {
        if (!hasBeenShot) hasBeenShot = true;
        if (!leftOwner) leftOwner = checkLeftOwner();
        super.tick();
    }
    private boolean checkLeftOwner() {
        Entity o = getOwner();
        return o == null || !o.getBoundingBox().inflate(1).intersects(getBoundingBox());
    }
    public Vec3 getMovementToShoot(double x, double y, double z, float velocity, float inaccuracy) {
        return new Vec3(x, y, z).normalize().add(random.triangle(0, 0.0172275 * inaccuracy), random.triangle(0, 0.0172275 * inaccuracy), random.triangle(0, 0.0172275 * inaccuracy)).scale(velocity);
    }
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 v = getMovementToShoot(x, y, z, velocity, inaccuracy);
        setDeltaMovement(v);
        hasImpulse = true;
        double h = v.horizontalDistance();
        setYRot((float) (Mth.atan2(v.x, v.z) * 180 / Math.PI)); setXRot((float) (Mth.atan2(v.y, h) * 180 / Math.PI));
        yRotO = getYRot(); xRotO = getXRot();
    }
    public void shootFromRotation(Entity shooter, float xRot, float yRot, float roll, float velocity, float inaccuracy) {
        float x = -Mth.sin(yRot * (float) (Math.PI / 180)) * Mth.cos(xRot * (float) (Math.PI / 180));
        float y = -Mth.sin((xRot + roll) * (float) (Math.PI / 180));
        float z = Mth.cos(yRot * (float) (Math.PI / 180)) * Mth.cos(xRot * (float) (Math.PI / 180));
        shoot(x, y, z, velocity, inaccuracy);
        Vec3 m = shooter.getDeltaMovement();
        setDeltaMovement(getDeltaMovement().add(m.x, shooter.onGround() ? 0 : m.y, m.z));
    }
    /** NeoForge's ProjectileImpactEvent comes first: cancelled, there is no hit. */
    protected ProjectileDeflection hitTargetOrDeflectSelf(HitResult hit) {
        // This stub never asks the hit entity for a deflection, so it always calls onHit (unless
        // the event is cancelled) and returns NONE; in Minecraft an entity hit whose deflection is
        // not NONE turns the projectile and that deflection is returned instead of calling onHit.
        if (!net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.ProjectileImpactEvent(this, hit)).isCanceled()) onHit(hit);
        return ProjectileDeflection.NONE;
    }
    public boolean deflect(ProjectileDeflection d, Entity by, Entity newOwner, boolean fromAttack) { d.deflect(this, by, random); if (newOwner != null) setOwner(newOwner); return true; }
    protected void onHit(HitResult hit) {
        if (hit.getType() == HitResult.Type.ENTITY) onHitEntity((EntityHitResult) hit);
        else if (hit.getType() == HitResult.Type.BLOCK) onHitBlock((BlockHitResult) hit);
    }
    protected void onHitEntity(EntityHitResult hit) {}
    protected void onHitBlock(BlockHitResult hit) {}
    protected boolean canHitEntity(Entity target) {
        if (!target.canBeHitByProjectile()) return false;
        Entity o = getOwner();
        return o == null || leftOwner || !o.isPassengerOfSameVehicle(target);
    }
    protected void updateRotation() {
        Vec3 v = getDeltaMovement();
        setXRot(lerpRotation(xRotO, (float) (Mth.atan2(v.y, v.horizontalDistance()) * 180 / Math.PI)));
        setYRot(lerpRotation(yRotO, (float) (Mth.atan2(v.x, v.z) * 180 / Math.PI)));
    }
    protected static float lerpRotation(float from, float to) { while (to - from < -180) from -= 360; while (to - from >= 180) from += 360; return Mth.lerp(0.2f, from, to); }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { if (ownerUUID != null) tag.putUUID("Owner", ownerUUID); if (leftOwner) tag.putBoolean("LeftOwner", true); tag.putBoolean("HasBeenShot", hasBeenShot); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { if (tag.hasUUID("Owner")) { ownerUUID = tag.getUUID("Owner"); cachedOwner = null; } leftOwner = tag.getBoolean("LeftOwner"); hasBeenShot = tag.getBoolean("HasBeenShot"); }
}
