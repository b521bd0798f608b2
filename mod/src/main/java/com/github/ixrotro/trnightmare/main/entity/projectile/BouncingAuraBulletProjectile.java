/*
 * An aura bullet that bounces off blocks up to ten times before falling back to the normal block
 * impact of AuraBulletProjectile. Each bounce reflects the velocity off the face that was hit,
 * loses 5% of its speed and grows size and damage. The setSize and setDamage overrides record base
 * values, so the growth is always computed from the values the caller set and never compounds.
 */
package com.github.ixrotro.trnightmare.main.entity.projectile;

import com.github.ixrotro.trnightmare.registry.main.NightmareEntity;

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

    private int remainingBounces = MAX_BOUNCES;
    private int bounceCount = 0;
    private float baseSize = 0.4F;
    private float baseDamage = 0.0F;

    public BouncingAuraBulletProjectile(EntityType<? extends BouncingAuraBulletProjectile> type, Level level) {
        super(type, level);
    }

    public BouncingAuraBulletProjectile(Level level, LivingEntity owner) {
        // Uses the registered BOUNCING_AURA_BULLET type and sets the owner.
        this(NightmareEntity.BOUNCING_AURA_BULLET.get(), level);
        this.setOwner(owner);
    }

    @Override
    public void setSize(float size) {
        this.baseSize = size;
        super.setSize(size);
    }

    @Override
    public void setDamage(float damage) {
        this.baseDamage = damage;
        super.setDamage(damage);
    }

    /**
     * Multiplier = min(1.5, 1 + 0.05 × bounces): 1.05 after the first bounce, reaching the 1.5 cap
     * exactly at the tenth. The super setters are called so the base values stay untouched.
     */
    private void increaseStatsForBounce() {
        this.bounceCount++;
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
        // Near-zero velocity cannot be reflected, so the bullet takes the normal impact instead.
        if (delta.lengthSqr() <= 1.0E-8) {
            super.onHitBlock(hitResult);
            return;
        }

        Vec3 normal = Vec3.atLowerCornerOf(hitResult.getDirection().getNormal());
        // Mirrors the velocity across the face normal. For example, (0.5, -1, 0) hitting a floor
        // with normal (0, 1, 0) has a dot product of -1 and becomes (0.5, 1, 0).
        Vec3 reflected = delta.subtract(normal.scale(2.0 * delta.dot(normal)));
        double speed = reflected.length();
        if (speed <= 1.0E-8) {
            super.onHitBlock(hitResult);
            return;
        }

        // Keeps 95% of the speed but never less than 0.15; the example above goes from about 1.118
        // to about 1.062.
        reflected = reflected.normalize().scale(Math.max(speed * 0.95, 0.15));
        this.setDeltaMovement(reflected);
        // Moves the bullet 0.15 out from the hit point along the new direction so it starts clear
        // of the block.
        this.setPos(hitResult.getLocation().add(reflected.normalize().scale(0.15)));
        this.increaseStatsForBounce();
        this.remainingBounces--;
    }
}
