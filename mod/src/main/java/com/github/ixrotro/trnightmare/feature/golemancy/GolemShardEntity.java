package com.github.ixrotro.trnightmare.feature.golemancy;

import com.github.ixrotro.trnightmare.config.ability.magic.GolemancyConfig;
import com.github.ixrotro.trnightmare.registry.GolemancyRegistry;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A small fast fragment scattered by a splitting golem. Shards chase the parent's swarm
 * target and are discarded shortly after the parent stops being split. A shard's health
 * and damage are slices of the parent's.
 */
public class GolemShardEntity extends PathfinderMob {

    /** Entity event broadcast when a shard attacks, driving the lunge animation. */
    public static final byte EVENT_ATTACK = 4;

    /**
     * These colors are synced to the client through rgb() and coreRgb(). The defaults at 247 apply
     * until setup() overwrites them.
     */
    private static final EntityDataAccessor<Integer> RGB =
            SynchedEntityData.defineId(GolemShardEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CORE_RGB =
            SynchedEntityData.defineId(GolemShardEntity.class, EntityDataSerializers.INT);

    @Nullable
    private UUID golemId;
    /**
     * Counts consecutive server ticks without a split parent. It is reset to 0 whenever the parent
     * is found still split.
     */
    private int orphanTicks;

    /** Client only: ticks until the lunge animation finishes, from {@link #EVENT_ATTACK}. */
    private int clientAttack;

    public GolemShardEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.xpReward = 0;
    }

    public static AttributeSupplier.Builder createShardAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.36D)
                .add(Attributes.ATTACK_DAMAGE, 4.0D)
                .add(Attributes.FOLLOW_RANGE, 32.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.3D)
                .add(Attributes.STEP_HEIGHT, 1.0D);
    }

    /**
     * How many shards the golem splits into, scaled by its tier and clamped to 3-5.
     */
    public static int shardCount(AbstractConstructEntity golem) {
        // Integer division on (tier - 1) / 3 means tiers 1-3 give 3 shards, 4-6 give 4 and 7 or
        // higher give 5. The clamp also catches tiers below 1.
        return Mth.clamp(3 + (golem.tier().tier() - 1) / 3, 3, 5);
    }

    /**
     * Splits {@code golem} into {@code count} shards that chase {@code target}. The golem's
     * health is divided evenly among the shards, and each deals a configured share of the
     * golem's attack damage. Does nothing when the golem cannot split, is already split or
     * dormant, or when {@code count} is not positive.
     * @return how many shards were actually spawned
     */
    public static int swarm(ServerLevel level, AbstractConstructEntity golem, LivingEntity target, int count) {
        if (!golem.canSplit() || golem.isSplit() || golem.isDormant() || count <= 0) {
            return 0;
        }
        GolemancyConfig cfg = GolemancyConfig.get();
        // the health pool is shared evenly, with at least one point per shard
        float pool = Math.max(count, golem.getHealth());
        float each = pool / count;
        // A negative configured share is treated as 0. setup() then raises the damage to at least
        // 0.5.
        double damage = golem.getAttributeValue(Attributes.ATTACK_DAMAGE)
                * Math.max(0.0, cfg.swarmShardDamageShare);
        // awakened golems give their shards a golden core, others use the tier color
        int coreRgb = golem.isAwakened() ? 0xFFD870 : golem.tier().rgb();
        List<UUID> ids = new ArrayList<>();
        Vec3 center = golem.position().add(0.0, golem.getBbHeight() * 0.5, 0.0);
        // horizontal direction toward the target, falling back to the golem's look direction
        Vec3 toward = target.position().subtract(golem.position()).multiply(1.0, 0.0, 1.0);
        // When the target is almost directly above or below the golem, the horizontal offset is
        // near zero and cannot be normalized, so the look direction is used instead.
        Vec3 dir = toward.lengthSqr() < 1.0E-4 ? golem.getLookAngle().multiply(1.0, 0.0, 1.0)
                : toward.normalize();
        for (int i = 0; i < count; i++) {
            GolemShardEntity shard = GolemancyRegistry.GOLEM_SHARD.get().create(level);
            // Shards that fail to create or spawn are left out of ids, so the golem only tracks
            // shards that exist.
            if (shard == null) {
                continue;
            }
            // fan the shards out around the direction to the target
            double ang = (i - (count - 1) * 0.5) * 0.6;
            // This rotates dir by ang about the vertical axis.
            Vec3 spread = new Vec3(
                    dir.x * Math.cos(ang) - dir.z * Math.sin(ang), 0.0,
                    dir.x * Math.sin(ang) + dir.z * Math.cos(ang));
            // Shards start 0.6 blocks out from the centre along their spread, at 35% of the
            // golem's height.
            shard.moveTo(center.x + spread.x * 0.6, golem.getY() + golem.getBbHeight() * 0.35,
                    center.z + spread.z * 0.6, golem.getYRot(), 0.0F);
            shard.setup(golem, each, damage, coreRgb);
            // launch each shard outward along its spread and aim it at the shared target
            shard.setDeltaMovement(spread.x * 0.55, 0.35 + 0.1 * level.random.nextDouble(),
                    spread.z * 0.55);
            shard.setTarget(target);
            if (level.addFreshEntity(shard)) {
                ids.add(shard.getUUID());
            }
        }
        // If no shard spawned, the golem is never marked split and no effects play.
        if (ids.isEmpty()) {
            return 0;
        }
        level.sendParticles(ParticleTypes.EXPLOSION, center.x, center.y, center.z,
                1, 0.0, 0.0, 0.0, 0.0);
        level.playSound(null, golem.blockPosition(), SoundEvents.IRON_GOLEM_DAMAGE,
                SoundSource.NEUTRAL, 1.3F, 0.6F);
        // The duration is in ticks, with at least 1 second (20 ticks). Here pool is the health
        // that was handed out, after the per-shard minimum was applied.
        golem.beginSplit(ids, target, Math.max(1, cfg.swarmSeconds) * 20, pool);
        return ids.size();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(RGB, 0x8C8C8C);
        builder.define(CORE_RGB, 0xFFB050);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.25D, true));
    }

    /**
     * Binds this shard to its parent golem and sets its colors, health and attack damage.
     * Called once at spawn by {@link #swarm}.
     */
    public void setup(AbstractConstructEntity golem, float health, double damage, int coreRgb) {
        this.golemId = golem.getUUID();
        this.entityData.set(RGB, golem.bodyRgb());
        this.entityData.set(CORE_RGB, coreRgb);
        AttributeInstance max = this.getAttribute(Attributes.MAX_HEALTH);
        if (max != null) {
            // Max health is at least 1 and damage at least 0.5, whatever values are passed in.
            max.setBaseValue(Math.max(1.0, health));
        }
        AttributeInstance attack = this.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack != null) {
            attack.setBaseValue(Math.max(0.5, damage));
        }
        // Health is set after max health changes, so the shard starts at its full new maximum.
        this.setHealth(this.getMaxHealth());
        // the shard belongs to the golem's owner and never drops EP
        IExistence existence = TensuraStorages.getExistenceFrom(this);
        UUID owner = golem.ownerId();
        if (owner != null) {
            existence.setPermanentOwner(owner);
        }
        existence.setSkippingEPDrop(true);
        existence.markDirty();
    }

    /** The parent golem's body color. */
    public int rgb() {
        return this.entityData.get(RGB);
    }

    /** The color of the core the shard carries. */
    public int coreRgb() {
        return this.entityData.get(CORE_RGB);
    }

    @Nullable
    public AbstractConstructEntity golem() {
        // golemId is only resolved on the server. On the client this always returns null.
        if (this.golemId == null || !(this.level() instanceof ServerLevel server)) {
            return null;
        }
        return server.getEntity(this.golemId) instanceof AbstractConstructEntity golem ? golem : null;
    }

    @Override
    public void tick() {
        super.tick();
        // On the client the tick only counts down the lunge animation. Targeting and discarding
        // happen on the server.
        if (this.level().isClientSide()) {
            if (this.clientAttack > 0) {
                this.clientAttack--;
            }
            return;
        }
        // a shard follows whatever its parent is fighting
        AbstractConstructEntity golem = golem();
        if (golem == null || !golem.isSplit()) {
            // the parent is gone or no longer split; discard the shard after a short grace period
            if (++this.orphanTicks > 40) {
                this.discard();
            }
            return;
        }
        this.orphanTicks = 0;
        LivingEntity target = golem.swarmTarget();
        // A null swarm target keeps the shard's current target. The target is only reset when it
        // actually changes.
        if (target != null && target != this.getTarget()) {
            this.setTarget(target);
        }
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        // the parent, anything the parent counts as friendly, and shards of the same
        // parent are all allies
        AbstractConstructEntity golem = this.golem();
        if (other == golem) {
            return true;
        }
        if (golem != null && golem.isFriendlyTo(other)) {
            return true;
        }
        // && binds tighter than ||, so this reads as (shard of the same parent) ||
        // super.isAlliedTo(other).
        return other instanceof GolemShardEntity shard && this.golemId != null && this.golemId.equals(shard.golemId)
                || super.isAlliedTo(other);
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // This keeps shards from attacking their parent, its friends or their sibling shards.
        return !this.isAlliedTo(target) && super.canAttack(target);
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        // The event is broadcast before the hit resolves, so the lunge plays even when the hit
        // does nothing.
        this.level().broadcastEntityEvent(this, EVENT_ATTACK);
        return super.doHurtTarget(target);
    }

    @Override
    public void handleEntityEvent(byte id) {
        if (id == EVENT_ATTACK) {
            // 8 ticks here must match the divisor 8 in attackProgress.
            this.clientAttack = 8;
        } else {
            super.handleEntityEvent(id);
        }
    }

    /** Client only: 0→1 over the lunge window, or -1 at rest. */
    public float attackProgress(float partial) {
        if (this.clientAttack <= 0) {
            return -1.0F;
        }
        // With clientAttack at 4 and partial 0.5, the result is 1 - 3.5/8 = 0.5625.
        return Mth.clamp(1.0F - (this.clientAttack - partial) / 8.0F, 0.0F, 1.0F);
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Shards are not written with the chunk, and golemId is not persisted either. A shard
        // therefore never outlives an unload.
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Shards do not despawn with distance. Only the orphan timer in tick() or death removes
        // them.
        return false;
    }

    @Override
    public boolean shouldDropExperience() {
        return false;
    }

    @Override
    protected boolean shouldDropLoot() {
        return false;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.STONE_HIT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.STONE_BREAK;
    }
}
