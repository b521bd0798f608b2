/*
 * Runs the lock half of a paired vault boss whose partner is a VaultKeyEntity. Each server tick
 * counts down cooldowns, then either picks a new attack in choose() while idle or advances the
 * running action by its age() against the tick constants below. The public brace, release and
 * unlocked methods let outside code hold the lock in place or throw it straight into a beam or
 * tumbler attack. While the door is shut, hits from the front are cut and the time of the last cut
 * hit is synced so clients can flash the guard.
 */
package com.github.ixrotro.trnightmare.entity.endboss;

import com.github.ixrotro.trnightmare.config.mob.EndBossConfig;
import com.github.ixrotro.trnightmare.registry.entity.EndBossRegistration;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.List;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VaultLockEntity extends VaultConstructEntity {

    /**
     * Action ids passed to begin() and switched on each tick; an id with no case is ended by the
     * default branch.
     */
    public static final int SLAM = 1, SHOVE = 2, BEAM = 3, TUMBLERS = 4, BRACE = 5, SHATTER = 6;

    /**
     * Tick timings measured against age() of the current action: a slam lands on tick 22 and ends
     * on tick 40.
     */
    public static final int SLAM_TICKS = 40, SLAM_HIT = 22;
    /**
     * The slide runs from tick 12 through 22 inclusive, 11 ticks at 0.42 blocks each, so about 4.6
     * blocks if the floor holds.
     */
    public static final int SHOVE_TICKS = 34, SHOVE_FROM = 12, SHOVE_TO = 22;
    public static final int BEAM_TICKS = 64, BEAM_AT = 14, BEAM_WARN = 26;
    public static final int TUMBLERS_TICKS = 44, TUMBLERS_AT = 16;
    public static final int BRACE_TICKS = 60;
    public static final int SHATTER_TICKS = 50, SHATTER_AT = 24;
    public static final int DOOR_OPEN = 12;

    /**
     * A source counts as frontal when the cosine between its horizontal direction and fwd()
     * exceeds 0.35, roughly within 69.5 degrees either side.
     */
    public static final double FRONT_COS = 0.35;

    /**
     * Returned by bossStages(); any phase change goes through onPhase, which starts SHATTER.
     */
    public static final List<String> STAGES = List.of("sealed", "broken");
    /**
     * Game tick of the last reduced frontal hit, synced to clients for guardFlash.
     */
    private static final EntityDataAccessor<Integer> GUARD_HIT =
            SynchedEntityData.defineId(VaultLockEntity.class, EntityDataSerializers.INT);

    /**
     * Cooldowns in ticks; slamCd falls every tick, but shoveCd and soloCd fall only while idle,
     * and the starting values delay the first moves.
     */
    private int slamCd = 30, shoveCd = 80, soloCd = 120;

    public VaultLockEntity(EntityType<? extends VaultLockEntity> type, Level level) {
        super(type, level, BossEvent.BossBarColor.PURPLE);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 9500.0)
                .add(Attributes.ATTACK_DAMAGE, 240.0)
                .add(Attributes.ATTACK_KNOCKBACK, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.20)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.ARMOR, 92.0)
                .add(Attributes.ARMOR_TOUGHNESS, 30.0)
                .add(Attributes.STEP_HEIGHT, 1.1)
                .add(Attributes.SAFE_FALL_DISTANCE, 64.0)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 10000.0)
                .add(TensuraAttributes.MAX_MAGICULE, 600000.0)
                .add(TensuraAttributes.MAX_AURA, 600000.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // A default far in the past makes guardFlash return 0 before any guarded hit.
        builder.define(GUARD_HIT, -1000);
    }

    @Override
    protected void applyStats(EndBossConfig cfg) {
        // Config values replace the base attribute values through setCoreStats.
        setCoreStats(cfg.lockHealth, cfg.lockSpiritualHealth, cfg.lockAttack, cfg.lockArmor);
    }

    @Override
    public List<String> bossStages() {
        return STAGES;
    }

    @Override
    protected String langKey() {
        return "trnightmare.vault_lock";
    }

    @Override
    protected EntityType<? extends VaultConstructEntity> partnerType() {
        return EndBossRegistration.VAULT_KEY.get();
    }

    @Override
    protected boolean isPartnerClass(Entity other) {
        return other instanceof VaultKeyEntity;
    }

    @Override
    protected void onPhase(int phase) {
        begin(SHATTER);
        say("trnightmare.vault_lock.broken");
        playSound(SoundEvents.IRON_DOOR_OPEN, 4.0F, 0.3F);
    }

    public float guardFlash(float partial) {
        // Fades linearly from 1 to 0 over 8 ticks after a guarded hit: 4 ticks later with partial
        // 0 gives 1 - 4/8 = 0.5.
        return Math.max(0.0F, 1.0F - (level().getGameTime() - entityData.get(GUARD_HIT) + partial) / 8.0F);
    }

    public boolean doorShut() {
        // The door counts as open when the lock is alone or while a beam, tumbler or shatter runs,
        // and hurt() cuts frontal damage only while this returns true.
        int a = action();
        return !alone() && a != BEAM && a != TUMBLERS && a != SHATTER;
    }

    public Vec3 keyhole() {
        // A point 1.55 ahead of the body at keyhole height.
        return position().add(fwd().scale(1.55)).add(0.0, 2.05, 0.0);
    }

    public Vec3 keySpot() {
        // Same ground point as the slam center, 2.4 ahead.
        return position().add(fwd().scale(2.4));
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    @Override
    protected boolean canAdvance() {
        // Returns false only while BRACE is running.
        return action() != BRACE;
    }

    public boolean brace() {
        // Refuses while another action runs; a repeat call during BRACE returns true without
        // restarting, so the 60-tick limit still counts from the first call.
        if (acting() && action() != BRACE) {
            return false;
        }
        if (action() != BRACE) {
            begin(BRACE);
        }
        return true;
    }

    public void release() {
        // Has no effect unless BRACE is the running action.
        if (action() == BRACE) {
            end();
        }
    }

    public void unlocked() {
        // Acts only when bracing or idle. With a target beyond 6 blocks the beam is chosen 2 times
        // in 3; closer or with no target, 1 time in 3.
        if (action() == BRACE || !acting()) {
            LivingEntity target = getTarget();
            // Far targets usually get the beam, close ones usually the tumblers
            boolean beam = target != null && distanceTo(target) > 6.0 ? random.nextInt(3) != 0 : random.nextInt(3) == 0;
            begin(beam ? BEAM : TUMBLERS);
            playSound(SoundEvents.IRON_DOOR_OPEN, 3.0F, 0.5F);
            playSound(SoundEvents.VAULT_OPEN_SHUTTER, 3.0F, 0.6F);
        }
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // Slam cooldown keeps falling during actions, so a slam can follow right after another
        // action.
        if (slamCd > 0) {
            slamCd--;
        }
        if (!acting()) {
            if (shoveCd > 0) {
                shoveCd--;
            }
            if (soloCd > 0) {
                soloCd--;
            }
        }

        LivingEntity target = getTarget();
        // A dead target is treated as none, so choose and face receive null.
        if (target != null && !target.isAlive()) {
            target = null;
        }

        if (!acting()) {
            // The chosen action begins now and is advanced from the next tick.
            choose(target);
            return;
        }

        int t = age();
        switch (action()) {
            case SLAM -> {
                // Turning stops at tick 16, so the slam point is fixed for the last 6 ticks before
                // impact.
                if (t < SLAM_HIT - 6) {
                    face(target, 6.0F);
                }
                if (t == SLAM_HIT) {
                    slam();
                }
                if (t >= SLAM_TICKS) {
                    end();
                }
            }
            case SHOVE -> shove(target, t);
            case BEAM -> {
                if (t < BEAM_AT) {
                    face(target, 8.0F);
                }
                if (t == BEAM_AT) {
                    beam(target);
                }
                if (t >= BEAM_TICKS) {
                    end();
                }
            }
            case TUMBLERS -> {
                if (t == TUMBLERS_AT) {
                    tumblers();
                }
                if (t >= TUMBLERS_TICKS) {
                    end();
                }
            }
            case BRACE -> {
                VaultConstructEntity key = partner();
                // Bracing ends early if the partner is gone, otherwise after 60 ticks.
                if (key == null || t >= BRACE_TICKS) {
                    end();
                }
            }
            case SHATTER -> {
                if (t == SHATTER_AT) {
                    ServerLevel level = server();
                    if (level != null) {
                        EndFxEntity.spawn(level, 2, position().add(0.0, 0.05, 0.0), Vec3.ZERO,
                                6.0F, 24, 1, this, damage(0.6));
                    }
                    playSound(SoundEvents.GENERIC_EXPLODE.value(), 3.0F, 0.6F);
                }
                if (t >= SHATTER_TICKS) {
                    end();
                }
            }
            // Any action id without a case is ended at once.
            default -> end();
        }
    }

    /**
     * Tries options in priority order (solo attack, slam, shove), each returning once started;
     * otherwise walks toward the target and looks at it.
     */
    private void choose(@Nullable LivingEntity target) {
        // Runs on every idle tick, even with no target.
        leash(1.0);
        if (target == null) {
            return;
        }
        double dist = distanceTo(target);
        face(target, 4.0F);

        // Only when no partner is present, within 18 blocks and off its 140-tick cooldown; beyond
        // 6 blocks it picks beam or tumblers evenly, closer it always uses tumblers.
        if (alone() && soloCd <= 0 && dist < 18.0) {
            soloCd = 140;
            begin(dist > 6.0 && random.nextBoolean() ? BEAM : TUMBLERS);
            playSound(SoundEvents.VAULT_OPEN_SHUTTER, 3.0F, 0.5F);
            return;
        }
        // Reach grows with body width: a width of 4 gives 5 + 2 = 7 blocks; the cooldown scales by
        // pace(), so a pace of 0.5 gives 30 ticks.
        if (dist < 5.0 + getBbWidth() * 0.5 && slamCd <= 0) {
            slamCd = Math.round(60.0F * pace());
            begin(SLAM);
            playSound(SoundEvents.IRON_GOLEM_ATTACK, 3.0F, 0.4F);
            return;
        }
        // Even when ready and in range, a shove starts on only about one idle tick in three.
        if (dist < 9.0 && shoveCd <= 0 && random.nextInt(3) == 0) {
            shoveCd = Math.round(130.0F * pace());
            begin(SHOVE);
            playSound(SoundEvents.PISTON_EXTEND, 3.0F, 0.4F);
            return;
        }
        // Repaths every fifth tick and only beyond 3.5 blocks, moving faster when alone.
        if (tickCount % 5 == 0 && dist > 3.5) {
            getNavigation().moveTo(target, alone() ? 1.15 : 1.0);
        }
        getLookControl().setLookAt(target, 20.0F, 20.0F);
    }

    private void slam() {
        ServerLevel level = server();
        if (level == null) {
            return;
        }
        Vec3 at = position().add(fwd().scale(2.4));
        EndFxEntity.visual(level, 1, at.add(0.0, 0.05, 0.0), Vec3.ZERO, 3.5F, 18, 1);
        for (LivingEntity victim : foesAround(at, 3.2, 3.0)) {
            // Push direction is flattened to the horizontal plane; a victim exactly on the center
            // falls back to fwd() so a zero vector is never normalized.
            Vec3 out = victim.position().subtract(at).multiply(1.0, 0.0, 1.0);
            out = out.lengthSqr() < 1.0E-4 ? fwd() : out.normalize();
            strike(victim, 1.5, out.scale(0.35).add(0.0, 0.45, 0.0));
        }
        EndFxEntity.spawn(level, 7, at.add(0.0, 0.05, 0.0), Vec3.ZERO,
                alone() ? 11.0F : 9.0F, 30, 1, this, damage(0.8));
        playSound(SoundEvents.ANVIL_LAND, 3.0F, 0.4F);
    }

    private void shove(@Nullable LivingEntity target, int t) {
        if (t < SHOVE_FROM) {
            face(target, 8.0F);
            return;
        }
        if (t <= SHOVE_TO) {
            Vec3 f = fwd();
            Vec3 step = f.scale(0.42);
            Vec3 next = position().add(step);
            // Only slide forward while there is ground ahead
            if (hasFloor(next.add(f.scale(1.6)), 2.0)) {
                setDeltaMovement(step.x, getDeltaMovement().y, step.z);
            } else {
                setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
            }
            // Victims qualify within 3.2 blocks horizontally and in front (dot at least 0.3); one
            // standing at the center counts as in front.
            for (LivingEntity victim : foes(2.5)) {
                Vec3 rel = victim.position().subtract(position()).multiply(1.0, 0.0, 1.0);
                if (rel.length() > 3.2 || (rel.lengthSqr() > 1.0E-4 && rel.normalize().dot(f) < 0.3)) {
                    continue;
                }
                // Skipping victims still invulnerable, then setting 12 ticks after the strike,
                // keeps one victim from being struck on every tick of the 11-tick slide.
                if (victim.invulnerableTime > 0) {
                    continue;
                }
                strike(victim, 0.9, f.scale(0.6).add(0.0, 0.25, 0.0));
                victim.invulnerableTime = 12;
            }
        }
        if (t >= SHOVE_TICKS) {
            end();
        }
    }

    public Vec3 door() {
        return position().add(fwd().scale(1.6)).add(0.0, 2.0, 0.0);
    }

    private void beam(@Nullable LivingEntity target) {
        ServerLevel level = server();
        if (level == null) {
            return;
        }
        Vec3 from = door();
        // Aims horizontally at the target's feet, or straight ahead when there is no target or it
        // stands at the center.
        Vec3 d = target == null ? fwd()
                : target.position().subtract(position()).multiply(1.0, 0.0, 1.0);
        d = d.lengthSqr() < 1.0E-4 ? fwd() : d.normalize();
        // The beam ends 24 blocks out and 1 block up, measured from the body rather than the door.
        Vec3 to = position().add(d.scale(24.0)).add(0.0, 1.0, 0.0);
        setAim(to);
        EndFxEntity.spawn(level, 8, from, to, alone() ? 1.5F : 1.3F, 46, BEAM_WARN, this, damage(0.6));
        playSound(SoundEvents.BEACON_AMBIENT, 3.0F, 0.6F);
    }

    private void tumblers() {
        ServerLevel level = server();
        if (level == null) {
            return;
        }
        // A random value from 0 to 59 passed through to the tumbler effect.
        int rot = random.nextInt(60);
        EndFxEntity.spawn(level, 9, position().add(0.0, 0.05, 0.0), Vec3.ZERO,
                alone() ? 12.0F : 10.0F, 42, rot, this, damage(1.1));
        playSound(SoundEvents.IRON_TRAPDOOR_CLOSE, 3.0F, 0.4F);
    }

    @Override
    public boolean hurt(@NotNull DamageSource source, float amount) {
        // Hits from the front are reduced while the door is shut
        if (!level().isClientSide() && doorShut() && amount > 0.0F) {
            Vec3 from = source.getSourcePosition();
            if (from != null) {
                Vec3 rel = from.subtract(position()).multiply(1.0, 0.0, 1.0);
                if (rel.lengthSqr() > 1.0E-4 && rel.normalize().dot(fwd()) > FRONT_COS) {
                    EndBossConfig cfg = EndBossConfig.get();
                    amount *= (float) (cfg == null ? 0.30 : Math.max(0.0, cfg.lockFrontDamage));
                    // The long game time is narrowed to int for the synced field that guardFlash
                    // reads.
                    entityData.set(GUARD_HIT, (int) level().getGameTime());
                    playSound(SoundEvents.SHIELD_BLOCK, 1.6F, 0.5F);
                }
            }
        }
        return super.hurt(source, amount);
    }

    @Override
    public boolean isPushable() {
        // Other entities cannot shove the lock out of position.
        return false;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.VAULT_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(@NotNull DamageSource source) {
        return SoundEvents.IRON_GOLEM_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.IRON_GOLEM_DEATH;
    }

    @Override
    protected float getSoundVolume() {
        return 2.2F;
    }

    public float getVoicePitch() {
        // Pitch varies randomly between 0.5 and 0.58.
        return 0.5F + random.nextFloat() * 0.08F;
    }
}
