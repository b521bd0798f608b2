/*
 * Rooted boss minion that turns toward its target every server tick and, on a timer, launches a
 * projectile effect at where the target is heading. Its Empress link is a UUID set by setOwner and
 * saved under "Empress"; every 40 ticks the server looks her up and adds 40 to an orphan counter
 * whenever she is missing or dead, so crumbling starts after five failed checks in a row. Spit and
 * crumble start ticks are synced entity data, so the client derives animation progress from
 * tickCount, while only the server advances timers and discards the husk.
 */
package com.github.ixrotro.trnightmare.entity.hell;

import com.github.ixrotro.trnightmare.config.mob.HellBossConfig;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stationary husk tied to an Empress that turns toward its target and spits at it. Once its Empress
 * has been gone for 200 ticks, the husk crumbles.
 */
public class MothHuskEntity extends Monster {
    /**
     * Ticks between a spit starting and the projectile actually being launched in tick.
     */
    public static final int SPIT_WIND = 14;

    /**
     * The -1000 default keeps tickCount minus this value far past SPIT_WIND, so nothing launches
     * before the first real spit.
     */
    private static final EntityDataAccessor<Integer> SPIT_START =
            SynchedEntityData.defineId(MothHuskEntity.class, EntityDataSerializers.INT);
    /**
     * -1 means not crumbling; any value of 0 or more is the tick on which crumbling began.
     */
    private static final EntityDataAccessor<Integer> CRUMBLE_START =
            SynchedEntityData.defineId(MothHuskEntity.class, EntityDataSerializers.INT);

    @Nullable
    private UUID owner;
    /**
     * Counts down only on ticks with a living target, so the first spit comes after 40 such ticks;
     * afterwards it is reset to the configured interval.
     */
    private int spitTimer = 40;
    /**
     * Ticks without a living Empress, counted in steps of 40; it is not saved, so it restarts at 0
     * after a reload.
     */
    private int orphaned;

    public MothHuskEntity(EntityType<? extends MothHuskEntity> type, Level level) {
        super(type, level);
        this.xpReward = 50;
        this.setPersistenceRequired();
    }

    /**
     * The 2400 max health is only a default that applyHealth replaces from config; zero movement
     * speed and the horizontal zeroing in tick keep the husk in place.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 2400.0)
                .add(Attributes.ATTACK_DAMAGE, 80.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.FOLLOW_RANGE, 28.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.ARMOR, 30.0)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 2400.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SPIT_START, -1000);
        builder.define(CRUMBLE_START, -1);
    }

    @Override
    public SpawnGroupData finalizeSpawn(@NotNull ServerLevelAccessor level,
                                        @NotNull DifficultyInstance difficulty,
                                        @NotNull MobSpawnType reason,
                                        @Nullable SpawnGroupData data) {
        applyHealth();
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    /**
     * Replaces base max health with the configured huskHealth, clamped to at least 1 (a value of 0
     * gives 1), and refills health; without config or the attribute it keeps the default.
     */
    private void applyHealth() {
        HellBossConfig cfg = HellBossConfig.get();
        AttributeInstance health = getAttribute(Attributes.MAX_HEALTH);
        if (cfg == null || health == null) return;

        health.setBaseValue(Math.max(1.0, cfg.huskHealth));
        setHealth(getMaxHealth());
    }

    /**
     * Re-applies configured health and copies the Empress's current target, so the husk can attack
     * before its own target goal picks anyone.
     */
    public void setOwner(HellMothEmpressEntity empress) {
        this.owner = empress.getUUID();
        applyHealth();
        setTarget(empress.getTarget());
    }

    /**
     * False when no owner has been recorded.
     */
    public boolean ownedBy(Entity entity) {
        return owner != null && owner.equals(entity.getUUID());
    }

    @Override
    protected void registerGoals() {
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    /**
     * True only for living players who are neither in creative nor in spectator mode.
     */
    public boolean hostileTo(Entity other) {
        return other instanceof Player player
                && player.isAlive() && !player.isCreative() && !player.isSpectator();
    }

    /** Ticks since the last spit started, driving the spit animation. */
    public float spitAge(float partial) {
        return tickCount - entityData.get(SPIT_START) + partial;
    }

    /** Crumble progress, rising from 0 to 1 over 30 ticks once crumbling has started. */
    public float crumble(float partial) {
        int start = entityData.get(CRUMBLE_START);
        // Example: crumbling started at tick 100, now tick 115 with partial 0 gives 15 / 30 = 0.5.
        return start < 0 ? 0F : Math.min(1F, (tickCount - start + partial) / 30F);
    }

    public void crumble() {
        // Only the first call records the start tick and plays the sound; later calls do nothing.
        if (entityData.get(CRUMBLE_START) >= 0) return;
        entityData.set(CRUMBLE_START, tickCount);
        playSound(SoundEvents.WOOL_BREAK, 2.0F, 0.4F);
    }

    @Override
    public void tick() {
        super.tick();
        // Husks never move horizontally.
        setDeltaMovement(0, getDeltaMovement().y, 0);

        // The client only reads the synced ticks; all timers and removal run on the server.
        if (level().isClientSide()) return;

        // Progress reaches 1 thirty ticks after crumbling starts, and the husk is then removed.
        if (crumble(0) >= 1F) {
            discard();
            return;
        }
        // While crumbling, the husk stops checking its owner, turning and spitting.
        if (entityData.get(CRUMBLE_START) >= 0) return;

        // A null owner counts as missing, so a husk that never got an Empress also crumbles after
        // five checks.
        if (tickCount % 40 == 0 && level() instanceof ServerLevel level) {
            Entity boss = owner == null ? null : level.getEntity(owner);
            orphaned = boss != null && boss.isAlive() ? 0 : orphaned + 40;
            if (orphaned >= 200) {
                crumble();
                return;
            }
        }

        LivingEntity target = getTarget();
        HellBossConfig cfg = HellBossConfig.get();
        // Without config the interval is 90 ticks; configured values are clamped to at least 20.
        int interval = cfg == null ? 90 : Math.max(20, cfg.huskSpitInterval);

        if (target != null) {
            // atan2 of the Z and X offsets, in degrees, minus 90 gives Minecraft yaw: a target
            // straight along +Z gives 90 - 90 = 0. The turn is capped at 4 degrees per tick.
            float want = (float) (Mth.atan2(target.getZ() - getZ(), target.getX() - getX()) * (180F / (float) Math.PI)) - 90F;
            float yaw = Mth.approachDegrees(getYRot(), want, 4F);
            setYRot(yaw);
            setYBodyRot(yaw);
            setYHeadRot(yaw);
        }

        // Because of short-circuiting, the timer keeps falling while the target is 26 or more
        // blocks away, so a spit starts on the first tick the target comes in range.
        if (target != null && target.isAlive() && --spitTimer <= 0
                && distanceTo(target) < 26) {
            spitTimer = interval;
            entityData.set(SPIT_START, tickCount);
        }

        // The equality test fires exactly once per spit, SPIT_WIND ticks after it starts, and aims
        // at whoever is the target on that tick; with no target then, that spit launches nothing.
        if (tickCount - entityData.get(SPIT_START) == SPIT_WIND && target != null
                && level() instanceof ServerLevel serverLevel) {
            // Launch point is 1.6 blocks ahead along the current yaw and 1 block up.
            Vec3 from = position().add(Vec3.directionFromRotation(0, getYRot()).scale(1.6)).add(0, 1, 0);
            // Aims ahead of the target by 8 ticks of its horizontal velocity; vertical motion is
            // ignored.
            Vec3 land = target.position().add(target.getDeltaMovement().multiply(1, 0, 1).scale(8));
            HellFxEntity.spawn(serverLevel, 1, from, land, 2F,
                    16, 0, this, (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
            playSound(SoundEvents.LLAMA_SPIT, 2.5F, 0.3F);
        }
    }

    @Override
    public boolean isInvulnerableTo(@NotNull DamageSource source) {
        Entity attacker = source.getEntity();
        return source.is(DamageTypes.IN_WALL)
                || attacker instanceof HellBossEntity || HellBossEntity.isHellMinion(attacker)
                || super.isInvulnerableTo(source);
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public void addAdditionalSaveData(@NotNull CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Nothing is written when no owner is set, and reading then clears the owner.
        if (owner != null) tag.putUUID("Empress", owner);
    }

    @Override
    public void readAdditionalSaveData(@NotNull CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        owner = tag.hasUUID("Empress") ? tag.getUUID("Empress") : null;
    }

    @Override
    protected SoundEvent getHurtSound(@NotNull DamageSource source) {
        return SoundEvents.WOOL_HIT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.WOOL_BREAK;
    }
}
