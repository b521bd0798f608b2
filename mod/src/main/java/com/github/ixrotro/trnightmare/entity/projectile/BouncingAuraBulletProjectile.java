/*
 * Extends the aura bullet so that a block hit reflects it off the struck face instead of ending
 * its flight, up to ten times. The size and damage setters record base values. Each bounce
 * rescales from those base values rather than from the current ones, so growth does not compound:
 * the bullet gains 5% of its base per bounce, up to 1.5 times the base.
 */
package com.github.ixrotro.trnightmare.entity.projectile;

import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import io.github.manasmods.tensura.entity.projectile.magic.AuraBulletProjectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class BouncingAuraBulletProjectile extends AuraBulletProjectile {
    private static final int MAX_BOUNCES = 10;
    private static final float SCALE_PER_BOUNCE = 0.05F;
    private static final float MAX_SCALE_MULTIPLIER = 1.5F;

    /**
     * Counts down on each completed bounce; once it reaches zero, block hits fall through to the
     * parent's handling.
     */
    private int remainingBounces = MAX_BOUNCES;
    /**
     * Drives the growth multiplier of 1 + 0.05 per bounce, capped at 1.5. The cap is reached
     * exactly on the tenth bounce (1 + 10 × 0.05).
     */
    private int bounceCount = 0;
    private float baseSize = 0.4F;
    private float baseDamage = 0.0F;

    public BouncingAuraBulletProjectile(EntityType<? extends BouncingAuraBulletProjectile> type, Level level) {
        super(type, level);
    }

    public BouncingAuraBulletProjectile(Level level, LivingEntity owner) {
        this(NightmareEntityTypes.BOUNCING_AURA_BULLET.get(), level);
        this.setOwner(owner);
    }

    @Override
    public void setSize(float size) {
        // The base is stored here so that bounce scaling can call super.setSize directly without
        // overwriting it.
        this.baseSize = size;
        super.setSize(size);
    }

    @Override
    public void setDamage(float damage) {
        this.baseDamage = damage;
        super.setDamage(damage);
    }

    private void increaseStatsForBounce() {
        this.bounceCount++;
        // After the 4th bounce the multiplier is 1 + 4 × 0.05 = 1.2, so the default base size of
        // 0.4 becomes 0.48.
        float multiplier = Math.min(MAX_SCALE_MULTIPLIER, 1.0F + (this.bounceCount * SCALE_PER_BOUNCE));
        super.setSize(this.baseSize * multiplier);
        super.setDamage(this.baseDamage * multiplier);
    }

    @Override
    protected void onHitBlock(BlockHitResult hitResult) {
        if (this.remainingBounces <= 0) {
            super.onHitBlock(hitResult);
            return;
        }

        Vec3 delta = this.getDeltaMovement();
        // A bullet that is almost still has no direction to reflect, so it takes the parent's
        // block-hit handling.
        if (delta.lengthSqr() <= 1.0E-8) {
            super.onHitBlock(hitResult);
            return;
        }

        // Reflect the velocity about the normal of the face that was hit
        Vec3 normal = Vec3.atLowerCornerOf(hitResult.getDirection().getNormal());
        // Moving (1, -1, 0) onto a top face with normal (0, 1, 0) gives a dot product of -1, so
        // the result is (1, -1, 0) - (0, -2, 0) = (1, 1, 0).
        Vec3 reflected = delta.subtract(normal.scale(2 * delta.dot(normal)));
        double speed = reflected.length();

        if (speed <= 1.0E-8) {
            super.onHitBlock(hitResult);
            return;
        }

        // The bullet loses 5% of its speed per bounce but never drops below 0.15; a speed of 1.0
        // becomes 0.95, and 0.1 is raised to 0.15.
        reflected = reflected.normalize().scale(Math.max(speed * 0.95, 0.15));
        this.setDeltaMovement(reflected);
        // The bullet is placed 0.15 off the hit point along its new direction, so its next move
        // starts clear of the face it just struck.
        this.setPos(hitResult.getLocation().add(reflected.normalize().scale(0.15)));

        this.increaseStatsForBounce();

        this.remainingBounces--;
    }
}
