/*
 * Defines a short-lived melee minion that bursts in a water splash and leaves the world when it
 * dies, when its lifetime runs out or when its master stops existing. bind() is meant to run right
 * after spawning: it records the master's UUID, applies the configured health, damage and
 * lifetime, and restarts the birth tick. From then on the server tick compares game time against
 * the synced birth tick and lifetime, and polls the master once a second. explode() is shared by
 * every ending, and the burst flag makes sure only the first ending triggers it.
 */
package com.github.ixrotro.trnightmare.entity.sentientboss;

import com.github.ixrotro.trnightmare.config.mob.RimuruDemonLordConfig;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Temporary avatar bound to the Rimuru Demon Lord. It bursts in a corrosive water
 * splash when its lifetime runs out, when its master is gone, or when it is killed.
 */
public class RimuruAvatarEntity extends Monster {

    /**
     * Birth tick as an int copy of the game time, synced so the client can compute lifeFraction;
     * set to the creation tick until bind() runs.
     */
    private static final EntityDataAccessor<Integer> BORN =
            SynchedEntityData.defineId(RimuruAvatarEntity.class, EntityDataSerializers.INT);
    /**
     * Lifetime in ticks, synced alongside BORN; 600 until bind() or a save sets it.
     */
    private static final EntityDataAccessor<Integer> LIFETIME =
            SynchedEntityData.defineId(RimuruAvatarEntity.class, EntityDataSerializers.INT);

    /**
     * UUID of the master, set by bind() or loaded from save; while null the master check is
     * skipped and only the lifetime ends the avatar.
     */
    @Nullable
    private UUID owner;
    /** Set once the avatar has exploded, so it never explodes twice. */
    private boolean burst;

    public RimuruAvatarEntity(EntityType<? extends RimuruAvatarEntity> type, Level level) {
        super(type, level);
        // Overrides the 0 default from defineSynchedData so an avatar that is never bound still
        // counts its lifetime from creation.
        this.entityData.set(BORN, (int) level.getGameTime());
        this.xpReward = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 900.0)
                .add(Attributes.ATTACK_DAMAGE, 90.0)
                .add(Attributes.MOVEMENT_SPEED, 0.34)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.ARMOR, 10.0)
                .add(Attributes.STEP_HEIGHT, 1.0)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 600.0)
                .add(TensuraAttributes.MAX_MAGICULE, 40000.0)
                .add(TensuraAttributes.MAX_AURA, 40000.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults used until the constructor, bind() or loaded data replace them.
        builder.define(BORN, 0);
        builder.define(LIFETIME, 600);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // Lower numbers win when goals compete, so swimming, then melee, then wandering, then
        // looking at players.
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.2, true));
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 12.0f));

        // Retaliates against attackers except the master and other avatars, so stray hits among
        // allies never start a fight.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this,
                TrSentientBossRimuruDemonLordEntity.class, RimuruAvatarEntity.class));
        // Finds targets with a visibility check and skips creative players and spectators.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
                entity -> entity instanceof Player player
                        && !player.getAbilities().instabuild
                        && !player.isSpectator()));
    }

    /**
     * Silently does nothing if the entity lacks the attribute.
     */
    private void setBase(Holder<Attribute> attr, double value) {
        AttributeInstance inst = this.getAttribute(attr);
        if (inst != null) inst.setBaseValue(value);
    }

    /** Binds this avatar to its master and applies the configured stats and lifetime. */
    public void bind(TrSentientBossRimuruDemonLordEntity master, RimuruDemonLordConfig cfg, @Nullable LivingEntity target) {
        this.owner = master.getUUID();
        // Health is floored at 1 and damage at 0, so bad config values cannot produce a
        // zero-health or healing avatar.
        setBase(Attributes.MAX_HEALTH, Math.max(1.0, cfg.avatarHealth));
        setBase(Attributes.ATTACK_DAMAGE, Math.max(0.0, cfg.avatarDamage));
        // Must follow the max-health change, otherwise the avatar keeps the 900 default as current
        // health instead of spawning at full config health.
        this.setHealth(this.getMaxHealth());
        // Restarts the lifetime clock at binding time, not at construction.
        this.entityData.set(BORN, (int) this.level().getGameTime());
        // At least 20 ticks, so a zero or negative config value cannot make it burst the instant
        // it ticks.
        this.entityData.set(LIFETIME, Math.max(20, cfg.avatarLifetime));
        if (target != null) this.setTarget(target);
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    /** 0 at birth, 1 once its lifetime is up. */
    public float lifeFraction(float partial) {
        // Floored at 1 to avoid division by zero. Example: lifetime 600, age 300 ticks, partial
        // 0.5 gives 300.5 / 600 ≈ 0.50; past 600 ticks it clamps to 1.
        int life = Math.max(1, this.entityData.get(LIFETIME));
        float age = (this.level().getGameTime() - this.entityData.get(BORN)) + partial;
        return Math.min(1.0F, age / life);
    }

    @Override
    public boolean isAlliedTo(@NotNull Entity other) {
        // Also used by hostileTo, which keeps the splash off other avatars and the master.
        if (other instanceof RimuruAvatarEntity || other instanceof TrSentientBossRimuruDemonLordEntity) {
            return true;
        }
        return super.isAlliedTo(other);
    }

    @Override
    public boolean hurt(@NotNull DamageSource source, float amount) {
        // Friendly fire never lands — avatars and the master don't hurt one another.
        if (source.getEntity() instanceof RimuruAvatarEntity
                || source.getEntity() instanceof TrSentientBossRimuruDemonLordEntity) {
            return false;
        }
        return super.hurt(source, amount);
    }

    @Override
    public void tick() {
        super.tick();
        // Lifetime and master checks run only on the server; the client just reads the synced
        // values.
        if (!(this.level() instanceof ServerLevel level)) return;
        // Once exploded, the entity is already being removed, so nothing more should happen.
        if (burst) return;

        // Lifetime expiry goes through the same splash as a killing blow.
        long age = level.getGameTime() - this.entityData.get(BORN);
        if (age >= this.entityData.get(LIFETIME)) {
            explode(level);
            // Discarded rather than killed, so die() and its second explode() are never reached.
            this.discard();
            return;
        }
        // Explode once the master is gone.
        if (owner != null && this.tickCount % 20 == 0) {
            // A master that is unloaded also returns null here, so the avatar bursts when its
            // master leaves loaded chunks.
            Entity master = level.getEntity(owner);
            if (master == null || !master.isAlive()) {
                explode(level);
                this.discard();
            }
        }
    }

    @Override
    public void die(@NotNull DamageSource source) {
        // The burst flag stops a second splash when tick() has already exploded this avatar.
        if (this.level() instanceof ServerLevel level && !burst) {
            explode(level);
        }
        super.die(source);
    }

    private void explode(ServerLevel level) {
        // Set first so any re-entry during the damage loop sees the avatar as already burst.
        burst = true;
        RimuruDemonLordConfig cfg = RimuruDemonLordConfig.get();
        double radius = cfg.avatarBurstRadius;
        // Water elemental damage; every hit also applies corrosion.
        DamageSource splash = TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.WATER_ELEMENTAL, this);
        Vec3 origin = position();
        // The box reaches radius blocks horizontally and 2 blocks up and down; the circular check
        // below trims its corners.
        AABB area = new AABB(origin, origin).inflate(radius, 2.0, radius);
        for (Entity entity : level.getEntities(this, area, this::hostileTo)) {
            LivingEntity target = (LivingEntity) entity;
            double dx = target.getX() - origin.x;
            double dz = target.getZ() - origin.z;
            double dist = Math.sqrt(dx * dx + dz * dz);
            // Distance is horizontal only and measured to the target's centre, so half the
            // target's width is added to let wide mobs at the rim still count.
            if (dist > radius + target.getBbWidth() * 0.5) continue;
            // Close targets take the full splash; the rim takes half.
            target.invulnerableTime = 0;
            // Example with radius 6: dist 0 gives 1.0, dist 3 gives 0.75, dist 6 or more gives 0.5
            // of avatarBurstDamage.
            double fraction = 1.0 - 0.5 * Math.min(1.0, dist / radius);
            // Corrosion (100 ticks, level I) only lands when the damage was actually taken.
            if (target.hurt(splash, (float) (cfg.avatarBurstDamage * fraction))) {
                target.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.CORROSION), 100, 0, false, true, true), this);
            }
            // A target standing on the centre gets no horizontal push, only the lift, to avoid
            // dividing by zero.
            Vec3 away = dist < 0.001 ? new Vec3(0, 0, 0) : new Vec3(dx / dist, 0, dz / dist);
            // Adds a one-block-per-tick horizontal push away from the centre plus 0.35 upward.
            target.setDeltaMovement(target.getDeltaMovement().add(away.scale(1.0)).add(0.0, 0.35, 0.0));
            // Marks the velocity change so it is sent to the client, which matters most for
            // players.
            target.hurtMarked = true;
        }
        // A null player means every nearby player hears both sounds.
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.SLIME_SQUISH, SoundSource.HOSTILE, 1.5F, 0.6F);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.0F, 1.4F);
    }

    private boolean hostileTo(Entity entity) {
        // Only living, live, non-spectator entities other than the avatar itself can be hit.
        if (!(entity instanceof LivingEntity living) || entity == this || !living.isAlive() || living.isSpectator()) {
            return false;
        }
        if (isAlliedTo(living)) return false;
        // Creative players are excluded, matching the target goal's filter.
        return !(living instanceof Player player && player.getAbilities().instabuild);
    }

    @Override
    public void addAdditionalSaveData(@NotNull CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putInt("Born", this.entityData.get(BORN));
        tag.putInt("Lifetime", this.entityData.get(LIFETIME));
    }

    @Override
    public void readAdditionalSaveData(@NotNull CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Clears the owner when none is saved, so the master check is skipped after loading.
        if (tag.hasUUID("Owner")) owner = tag.getUUID("Owner"); else owner = null;
        // A summon with no saved values keeps the creation tick and the default lifetime.
        if (tag.contains("Born")) this.entityData.set(BORN, tag.getInt("Born"));
        if (tag.contains("Lifetime")) {
            // Same 20-tick floor as bind(), so edited save data cannot shorten it further.
            this.entityData.set(LIFETIME, Math.max(20, tag.getInt("Lifetime")));
        }
    }

    /**
     * Always true, so the avatar may despawn like an ordinary hostile mob when no player is near.
     */
    public boolean removeWhenFarAway(double distance) {
        return true;
    }

}
