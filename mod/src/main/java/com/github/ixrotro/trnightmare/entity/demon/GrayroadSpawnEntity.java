/*
 * Implements a hostile minion tied to a mother GrayroadEntity by UUID. It starts either as a
 * stationary egg (incubate) or as an active hatchling (hatchling), and one of these must be called
 * after construction to set the owner, timers and health from GrayroadConfig. On the server, tick
 * moves it through its states: a melting entity stands still until MELT_TICKS pass and is then
 * discarded, an egg waits for HATCH_AT and then hatches, and a hatchling melts once its configured
 * lifetime runs out. Timers are kept in synced entity data as game times, so the progress getters
 * can add a partial tick for smooth interpolation.
 */
package com.github.ixrotro.trnightmare.entity.demon;

import com.github.ixrotro.trnightmare.config.mob.GrayroadConfig;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public class GrayroadSpawnEntity extends Monster {
    /**
     * Ticks between melt() and discard; tick compares meltAge against it.
     */
    public static final int MELT_TICKS = 20;
    public static final int HATCH_BURST = 14;
    /**
     * The timer fields hold game times cut down to int, and ANCHOR holds the egg's anchor
     * position, all synced so the progress getters work on either side.
     */
    private static final EntityDataAccessor<Boolean> EGG = SynchedEntityData.defineId(GrayroadSpawnEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> LAID_AT = SynchedEntityData.defineId(GrayroadSpawnEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> HATCH_AT = SynchedEntityData.defineId(GrayroadSpawnEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> MELT_AT = SynchedEntityData.defineId(GrayroadSpawnEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Vector3f> ANCHOR = SynchedEntityData.defineId(GrayroadSpawnEntity.class, EntityDataSerializers.VECTOR3);
    @Nullable
    private UUID owner;
    /**
     * Counts hatchling server ticks toward cfg.spawnLifeTicks and is saved as "Life", so the limit
     * carries over a reload.
     */
    private int life;

    public GrayroadSpawnEntity(EntityType<? extends GrayroadSpawnEntity> type, Level level) {
        super(type, level);
        this.xpReward = 5;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 600.0D)
                .add(Attributes.ATTACK_DAMAGE, 60.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.3D)
                .add(Attributes.FOLLOW_RANGE, 32.0D)
                .add(Attributes.ARMOR, 4.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.2D)
                .add(Attributes.STEP_HEIGHT, 1.0D)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 400.0D)
                .add(TensuraAttributes.MAX_MAGICULE, 8000.0D)
                .add(TensuraAttributes.MAX_AURA, 6000.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(EGG, false);
        builder.define(LAID_AT, 0);
        // These defaults give hatch <= laid, so incubation returns 0 until a timer is set, and
        // hatchAge reads at least 1000 ticks on an entity that was never hatched.
        builder.define(HATCH_AT, -1000);
        // A negative value means "not melting"; meltAge turns it into the -1 that tick and hurt
        // check for.
        builder.define(MELT_AT, -1);
        builder.define(ANCHOR, new Vector3f());
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new LeapAtTargetGoal(this, 0.45f));
        goalSelector.addGoal(3, new MeleeAttackGoal(this, 1.25D, true));
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 12f));
        // Damage from a GrayroadEntity does not make this mob retaliate.
        targetSelector.addGoal(1, new HurtByTargetGoal(this, GrayroadEntity.class));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /**
     * Does nothing if the entity has no such attribute.
     */
    private void setBase(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }

    /**
     * HATCH_AT is set to now so hatchAge counts from zero. setHealth runs after the new base
     * maximum so the spawn starts at full health; for example, spawnHealth 0 is clamped to a
     * maximum of 1.
     */
    public void hatchling(GrayroadEntity mother, GrayroadConfig cfg) {
        owner = mother.getUUID();
        entityData.set(EGG, false);
        entityData.set(HATCH_AT, (int) level().getGameTime());
        setBase(Attributes.MAX_HEALTH, Math.max(1, cfg.spawnHealth));
        setBase(Attributes.ATTACK_DAMAGE, Math.max(0, cfg.spawnDamage));
        setHealth(getMaxHealth());
    }

    /**
     * hatchTicks is clamped to at least 20, so with hatchTicks 5 at time 1000, HATCH_AT becomes
     * 1020. NoAi and NoGravity freeze the egg in place until hatch() clears them.
     */
    public void incubate(GrayroadEntity mother, GrayroadConfig cfg, Vec3 anchor) {
        owner = mother.getUUID();
        long now = level().getGameTime();
        entityData.set(EGG, true);
        entityData.set(LAID_AT, (int) now);
        entityData.set(HATCH_AT, (int) (now + Math.max(20, cfg.hatchTicks)));
        entityData.set(ANCHOR, new Vector3f((float) anchor.x, (float) anchor.y, (float) anchor.z));
        setBase(Attributes.MAX_HEALTH, Math.max(1, cfg.eggHealth));
        setBase(Attributes.ATTACK_DAMAGE, Math.max(0, cfg.spawnDamage));
        setHealth(getMaxHealth());
        setNoAi(true);
        setNoGravity(true);
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    public boolean egg() {
        return entityData.get(EGG);
    }

    /**
     * Returns the fraction of incubation done, capped at 1. For laid 1000, hatch 1100, time 1050
     * and partial 0.5, it gives 50.5 / 100 = 0.505. The early return keeps the division from using
     * a zero or negative span.
     */
    public float incubation(float partial) {
        int laid = entityData.get(LAID_AT);
        int hatch = entityData.get(HATCH_AT);
        if (hatch <= laid) return 0f;
        return Math.min(1f, (level().getGameTime() - laid + partial) / (hatch - laid));
    }

    public float hatchAge(float partial) {
        return (float) (level().getGameTime() - entityData.get(HATCH_AT)) + partial;
    }

    /**
     * Returns -1 when not melting, otherwise the ticks since melt() plus the partial tick.
     */
    public float meltAge(float partial) {
        int at = entityData.get(MELT_AT);
        return at < 0 ? -1f : (float) (level().getGameTime() - at) + partial;
    }

    public Vec3 anchor() {
        Vector3f v = entityData.get(ANCHOR);
        return new Vec3(v.x(), v.y(), v.z());
    }

    /**
     * Repeat calls return early, so the first melt time is kept. Invulnerability and the check in
     * hurt keep it from taking damage while it dissolves.
     */
    public void melt() {
        if (entityData.get(MELT_AT) >= 0) return;
        entityData.set(MELT_AT, (int) level().getGameTime());
        setNoAi(true);
        setInvulnerable(true);
        playSound(SoundEvents.SCULK_BLOCK_BREAK, 1f, 0.6f);
    }

    /**
     * Reads the current config rather than a stored one, and keeps the attack damage set in
     * incubate. HATCH_AT is reset to now so hatchAge counts from the moment of hatching, and the
     * small upward push makes it pop out.
     */
    private void hatch() {
        entityData.set(EGG, false);
        entityData.set(HATCH_AT, (int) level().getGameTime());
        GrayroadConfig cfg = GrayroadConfig.get();
        setBase(Attributes.MAX_HEALTH, Math.max(1, cfg.spawnHealth));
        setHealth(getMaxHealth());
        setNoAi(false);
        setNoGravity(false);
        setDeltaMovement(new Vec3(0, 0.3, 0));
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.SNIFFER_EGG_HATCH, SoundSource.HOSTILE, 1.4f, 0.7f);
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.VEX_AMBIENT, SoundSource.HOSTILE, 1.2f, 1.2f);
    }

    @Override
    public void tick() {
        super.tick();
        // All state changes happen on the server only; clients just read the synced timers.
        if (!(level() instanceof ServerLevel level)) return;
        float melting = meltAge(0f);
        if (melting >= 0f) {
            setDeltaMovement(Vec3.ZERO);
            // Melting at time 500 leads to discard on the first tick at time 520 or later.
            if (melting >= MELT_TICKS) discard();
            return;
        }
        if (egg()) {
            setDeltaMovement(Vec3.ZERO);
            if (level.getGameTime() >= entityData.get(HATCH_AT)) hatch();
        } else {
            GrayroadConfig cfg = GrayroadConfig.get();
            // A spawnLifeTicks of zero or less turns the limit off and leaves life unchanged; eggs
            // never count toward it.
            if (cfg.spawnLifeTicks > 0 && ++life >= cfg.spawnLifeTicks) {
                melt();
                return;
            }
        }
        // Melt away once the mother is gone; otherwise follow her target.
        if (tickCount % 40 == 0) {
            // A mother that cannot be found in this level counts as gone. Because the check runs
            // every 40 ticks, eggs included, her death is noticed up to 40 ticks late.
            Entity mother = owner == null ? null : level.getEntity(owner);
            if (!(mother instanceof GrayroadEntity g) || !g.isAlive()) {
                melt();
                return;
            }
            // Only a hatchling with no target of its own takes the mother's live target.
            if (!egg() && getTarget() == null && g.getTarget() != null && g.getTarget().isAlive()) {
                setTarget(g.getTarget());
            }
        }
    }

    @Override
    public boolean doHurtTarget(@NotNull Entity target) {
        boolean hit = super.doHurtTarget(target);
        if (hit && target instanceof LivingEntity living) {
            // The extra effect applies only after a landed hit on a living target.
            GrayroadEntity.inflict(living, 1, 80, getRandom(), this);
        }
        return hit;
    }

    @Override
    public boolean hurt(@NotNull DamageSource source, float amount) {
        if (meltAge(0f) >= 0) return false;
        return super.hurt(source, amount);
    }

    @Override
    public boolean isAlliedTo(@NotNull Entity other) {
        // Treats the mother and every other spawn as allies, in addition to the default ally
        // check.
        return other instanceof GrayroadEntity || other instanceof GrayroadSpawnEntity || super.isAlliedTo(other);
    }

    @Override
    public boolean isPushable() {
        // Eggs cannot be pushed, which keeps them on their anchor.
        return !egg() && super.isPushable();
    }

    @Override
    public void knockback(double strength, double x, double z) {
        if (!egg()) super.knockback(strength, x, z);
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, @NotNull DamageSource source) {
        // Neither this method nor checkFallDamage below lets fall damage happen in any state.
        return false;
    }

    @Override
    protected void checkFallDamage(double y, boolean onGround, @NotNull BlockState state, @NotNull BlockPos pos) {
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Never despawns because of player distance.
        return false;
    }

    @Override
    @Nullable
    protected SoundEvent getAmbientSound() {
        return egg() ? null : SoundEvents.VEX_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(@NotNull DamageSource source) {
        return egg() ? SoundEvents.TURTLE_EGG_CRACK : SoundEvents.VEX_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return egg() ? SoundEvents.TURTLE_EGG_BREAK : SoundEvents.VEX_DEATH;
    }

    @Override
    public float getVoicePitch() {
        return 1.1f + random.nextFloat() * 0.3f;
    }

    @Override
    public void addAdditionalSaveData(@NotNull CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The owner is written only when set, and reading back gives null when the tag is absent.
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putBoolean("Egg", egg());
        // Hatch time is stored as ticks remaining, not as an absolute game time.
        tag.putInt("HatchIn", Math.max(0, entityData.get(HATCH_AT) - (int) level().getGameTime()));
        tag.putInt("Life", life);
        Vec3 anchor = anchor();
        tag.putDouble("AnchorX", anchor.x);
        tag.putDouble("AnchorY", anchor.y);
        tag.putDouble("AnchorZ", anchor.z);
    }

    @Override
    public void readAdditionalSaveData(@NotNull CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        life = tag.getInt("Life");
        boolean egg = tag.getBoolean("Egg");
        entityData.set(EGG, egg);
        long now = level().getGameTime();
        entityData.set(LAID_AT, (int) now);
        // LAID_AT is reset to the load time, so incubation restarts from 0 over only the remaining
        // span. For example, saved with 60 ticks left and loaded at 5000, it gives LAID_AT 5000
        // and HATCH_AT 5060.
        entityData.set(HATCH_AT, (int) (now + tag.getInt("HatchIn")));
        entityData.set(ANCHOR, new Vector3f((float) tag.getDouble("AnchorX"), (float) tag.getDouble("AnchorY"), (float) tag.getDouble("AnchorZ")));
        // Restores the egg's frozen state, or clears it for a hatchling.
        setNoAi(egg);
        setNoGravity(egg);
    }
}
