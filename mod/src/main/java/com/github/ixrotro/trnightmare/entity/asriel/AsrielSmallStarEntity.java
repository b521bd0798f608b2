/*
 * A small shard projectile that slows by DRAG and falls by GRAVITY every tick on both sides, so
 * client and server trace the same arc. On the server it checks each step for a block or an enemy
 * living entity. On a hit it calls AsrielCore.spellBlast as gravity damage with its stored mode,
 * sends a few particles and is removed. It is also removed past MAX_LIFE ticks or when its owner
 * is not a living entity. burst scatters several shards from one point by calling spawn once per
 * shard.
 */
package com.github.ixrotro.trnightmare.entity.asriel;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.asriel.AsrielCore;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A small star shard, sprayed by {@link AsrielStarEntity} when it lands. It
 * flies under drag and gravity and erupts as a small gravity spell blast when
 * it hits a block or an enemy.
 */
public class AsrielSmallStarEntity extends Projectile {

    /**
     * Synced so the client can read each shard's colour through hue().
     */
    private static final EntityDataAccessor<Float> HUE =
            SynchedEntityData.defineId(AsrielSmallStarEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Subtracted from vertical speed after drag each tick: an upward 0.6 becomes 0.528, then about
     * 0.457.
     */
    private static final double GRAVITY = 0.06;
    private static final double DRAG = 0.98;
    /**
     * Lifetime in ticks; a shard that hits nothing is discarded after tick 80.
     */
    private static final int MAX_LIFE = 80;

    private float damage;
    private double blastRadius;
    /** Spell mode passed to the blast. */
    private int mode;

    public AsrielSmallStarEntity(EntityType<? extends AsrielSmallStarEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /**
     * Launch one shard with the given velocity.
     */
    public static AsrielSmallStarEntity spawn(LivingEntity owner, Vec3 pos, Vec3 motion, float hue,
                                              float damage, double blastRadius, int mode) {
        AsrielSmallStarEntity star = new AsrielSmallStarEntity(
                NightmareEntityTypes.ASRIEL_SMALL_STAR.get(), owner.level());
        star.setOwner(owner);
        star.setPos(pos);
        star.setDeltaMovement(motion);
        star.entityData.set(HUE, hue);
        star.damage = damage;
        star.blastRadius = blastRadius;
        star.mode = mode;
        // Damage, radius and mode are plain fields, set before the shard joins the level.
        owner.level().addFreshEntity(star);
        return star;
    }

    /**
     * Spray {@code count} shards from {@code center} around a ring with some
     * angular jitter, each thrown up and outward. Each shard's hue is offset
     * from {@code hue} by its index.
     */
    public static void burst(LivingEntity owner, Vec3 center, int count, float hue, float damage,
                             double blastRadius, int mode) {
        for (int i = 0; i < count; i++) {
            // Each shard takes its own slice of the circle and is pushed up to half a slice
            // further: with count 4, i 1 and a random 0.5, the angle is 2π·1.25/4, about 112.5°.
            double angle = (Math.PI * 2 * (i + owner.getRandom().nextDouble() * 0.5)) / count;
            // Horizontal speed ranges from 0.35 to 0.65 and vertical from 0.45 to 0.75.
            double outward = 0.35 + owner.getRandom().nextDouble() * 0.3;
            Vec3 motion = new Vec3(
                    Math.cos(angle) * outward,
                    0.45 + owner.getRandom().nextDouble() * 0.3, // upward arc
                    Math.sin(angle) * outward);
            // Shards start 0.4 above the centre, and hues step by 1/count: with count 4, the
            // offsets are 0, 0.25, 0.5 and 0.75.
            spawn(owner, center.add(0, 0.4, 0), motion, hue + (float) i / count,
                    damage, blastRadius, mode);
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(HUE, 0f);
    }

    public float hue() {
        return this.entityData.get(HUE);
    }

    @Override
    public void tick() {
        super.tick();
        // Drag scales the whole velocity before gravity is taken off, and the result is stored so
        // the hit check below tests this tick's step.
        Vec3 motion = this.getDeltaMovement().scale(DRAG).subtract(0, GRAVITY, 0);
        this.setDeltaMovement(motion);

        if (!this.level().isClientSide()) {
            if (this.tickCount > MAX_LIFE || !(this.getOwner() instanceof LivingEntity owner)) {
                this.discard();
                return;
            }
            // Blocks, and only entities accepted by canHitEntity, stop the shard.
            HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
            if (hit.getType() != HitResult.Type.MISS) {
                // The blast is centred on the hit location, not on the shard's position.
                AsrielCore.spellBlast(owner, this, hit.getLocation(), this.blastRadius,
                        TensuraDamageTypes.GRAVITY_ELEMENTAL, this.mode, this.damage);
                if (this.level() instanceof ServerLevel server) {
                    Vec3 at = hit.getLocation();
                    server.sendParticles(ParticleTypes.END_ROD, at.x, at.y + 0.1, at.z,
                            8, 0.1, 0.1, 0.1, 0.15);
                }
                this.discard();
                return;
            }
        }
        this.setPos(this.position().add(motion));
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // Requires a living owner and a living entity that AsrielCore.isEnemy reports as its
        // enemy; the shard flies through all other entities.
        return super.canHitEntity(entity) && entity instanceof LivingEntity living
                && this.getOwner() instanceof LivingEntity owner
                && AsrielCore.isEnemy(owner, living);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // 16384 is 128 squared, so shards render within 128 blocks.
        return distance < 16384.0;
    }
}
