/*
 * Runs a melee undead that, on each combat call, either starts one of two timed actions or chases:
 * a close sweep that drains health, or a blink beside its target. combat starts an action with
 * begin, and perform then drives that action by its tick count t, calling end once t reaches the
 * action's length. The two cooldown fields are shared by these paths and counted down in
 * customServerAiStep, and a finished blink can chain straight into a sweep. A kill heals the
 * reaper and can add soul points to its master's Tensura existence data.
 */
package com.github.ixrotro.trnightmare.entity.necro;

import com.github.ixrotro.trnightmare.config.mob.NecroUndeadConfig;
import com.github.ixrotro.trnightmare.entity.voidserpent.VoidFxEntity;
import com.github.ixrotro.trnightmare.feature.cosmetic.NecroCosmetics;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Death Reaper — a walking undead reaper. Closes in with a reap sweep that steals health from its
 * victims and withers them, and phases next to its target when it is farther away.
 * Each kill grants soul points to its master and heals the reaper.
 */
public class DeathReaperEntity extends NecroUndeadEntity {

    /**
     * Action codes passed to begin and matched in perform's switch; any other code just ends the
     * action.
     */
    public static final int REAP = 1;        // scythe sweep
    public static final int PHASE = 2;       // blink to a better spot

    /**
     * Tick timings for perform: the sweep lasts 24 ticks and hits on tick 12, and the blink lasts
     * 8 ticks and moves on tick 4.
     */
    public static final int REAP_TICKS = 24;
    public static final int REAP_HIT = 12;   // apex of the sweep
    public static final int PHASE_TICKS = 8;
    public static final int PHASE_STEP = 4;

    /**
     * Ticks until the sweep may start again; phaseCooldown starts at 40, so a fresh reaper waits
     * two seconds before its first blink.
     */
    private int reapCooldown;
    private int phaseCooldown = 40;

    public DeathReaperEntity(EntityType<? extends DeathReaperEntity> type, Level level) {
        super(type, level);
        // drops no experience
        this.xpReward = 0;
    }

    /**
     * Default stats; configure also sets health, armor and attack damage from the config.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 1200.0)
                .add(Attributes.ATTACK_DAMAGE, 110.0)
                .add(Attributes.ARMOR, 18.0)
                .add(Attributes.ARMOR_TOUGHNESS, 8.0)
                .add(Attributes.MOVEMENT_SPEED, 0.34)
                .add(Attributes.STEP_HEIGHT, 1.0)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.90)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 8000.0);
    }

    @Override protected boolean hovers() { return false; }   // it walks its ground

    @Override protected NecroCosmetics.Part[] tintParts() {
        return new NecroCosmetics.Part[]{NecroCosmetics.Part.REAPER_SUIT, NecroCosmetics.Part.REAPER_TRIM,
                NecroCosmetics.Part.REAPER_HAIR};
    }

    @Override protected void configure(NecroUndeadConfig cfg) {
        // Health is floored at 1, so a zero or negative config value still leaves some max health;
        // armor and damage are used as given.
        setBase(Attributes.MAX_HEALTH, Math.max(1.0, cfg.reaperHealth));
        setBase(Attributes.ARMOR, cfg.reaperArmor);
        setBase(Attributes.ATTACK_DAMAGE, cfg.reaperReapDamage);
    }

    @Override
    protected void customServerAiStep() {
        // The sweep cooldown keeps ticking during an action, but the blink cooldown pauses while
        // one runs.
        if (reapCooldown > 0) reapCooldown--;
        if (phaseCooldown > 0 && !acting()) phaseCooldown--;
        super.customServerAiStep();
    }

    @Override
    protected void combat(ServerLevel level, LivingEntity target, double distance) {
        NecroUndeadConfig cfg = NecroUndeadConfig.get();
        face(target, 20.0f);
        // Checks run in order: within 3.6 blocks a ready sweep wins; between 6 and 32 blocks with
        // line of sight a ready blink is used; otherwise, including the 3.6 to 6 gap, it chases at
        // speed 1.25.
        if (distance < 3.6 && reapCooldown <= 0) {
            // Flooring at REAP_TICKS keeps the cooldown from reaching zero before the 24-tick
            // sweep finishes, since it counts down during the action.
            reapCooldown = Math.max(REAP_TICKS, cfg.reaperReapCooldown);
            begin(REAP);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.PHANTOM_SWOOP, SoundSource.HOSTILE, 1.2f, 0.5f);
            return;
        }
        if (distance > 6.0 && distance < 32.0 && phaseCooldown <= 0 && getSensing().hasLineOfSight(target)) {
            phaseCooldown = cfg.reaperPhaseCooldown;
            begin(PHASE);
            return;
        }
        chase(this, target, 1.25);
    }

    @Override
    protected void perform(ServerLevel level, int action, int t, @Nullable LivingEntity target) {
        NecroUndeadConfig cfg = NecroUndeadConfig.get();
        switch (action) {
            case REAP -> {
                face(target, 25.0f);
                // On tick 9 a grounded reaper lunges forward by 0.45, just before the hit on tick
                // 12.
                if (t == 9 && onGround()) setDeltaMovement(getDeltaMovement().add(forward().scale(0.45)));
                if (t == REAP_HIT) {
                    float siphoned = 0;
                    DamageSource reap = tensura(level, TensuraDamageTypes.SOUL_CONSUMED);
                    for (LivingEntity victim : inFront(5.0, -0.25)) {
                        // Lifesteal counts only health actually lost, clamped at zero: a victim
                        // going from 100 to 40 adds 60, and with reaperLifesteal 0.5 the reaper
                        // heals 30 after the loop.
                        float before = victim.getHealth();
                        strike(victim, reap, (float) cfg.reaperReapDamage);
                        siphoned += Math.max(0f, before - victim.getHealth());
                        // Wither amplifier 2 is level III, for 80 ticks.
                        victim.addEffect(new MobEffectInstance(MobEffects.WITHER, 80, 2), this);
                    }
                    if (siphoned > 0) heal((float) (siphoned * cfg.reaperLifesteal));
                    level.playSound(null, getX(), getY(), getZ(), SoundEvents.PLAYER_ATTACK_SWEEP,
                            SoundSource.HOSTILE, 1.5f, 0.5f);
                }
                if (t >= REAP_TICKS) end();
            }
            case PHASE -> {
                // Cuts velocity to 30% each tick of the blink, so the reaper nearly halts while it
                // phases.
                setDeltaMovement(getDeltaMovement().scale(0.3));
                if (t == PHASE_STEP && target != null && target.isAlive()) {
                    // blink behind the target (or in front of it if blocked) to a spot with room to stand
                    Vec3 from = position();
                    // Uses the target's look direction flattened to horizontal; a look straight up
                    // or down has almost no horizontal part, so +Z is used rather than normalising
                    // a near-zero vector.
                    Vec3 facing = target.getLookAngle().multiply(1, 0, 1);
                    facing = facing.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : facing.normalize();
                    // Spots are tried in order: 2.5 blocks behind the target, 2.5 in front, then
                    // 1.5 behind. The first that passes both checks is used and the loop stops; if
                    // none passes, the reaper stays put.
                    for (double behind : new double[] {2.5, -2.5, 1.5}) {
                        Vec3 spot = target.position().subtract(facing.scale(behind));
                        Vec3 pos = new Vec3(spot.x, floorBelow(spot.x, target.getY() + 1, spot.z), spot.z);
                        if (Math.abs(pos.y - target.getY()) > 3) continue;   // skip spots far above or below the target
                        // Tests the reaper's own bounding box at the ground spot, so it is never
                        // placed inside blocks.
                        AABB box = getDimensions(getPose()).makeBoundingBox(pos);
                        if (level.noCollision(this, box)) {
                            VoidFxEntity.spawn(
                                    level, 10, from.add(0, getBbHeight() * 0.5, 0),
                                    from, 2.0f, 14);   // effect at the departure point
                            teleportTo(pos.x, pos.y, pos.z);
                            // effect at the arrival point
                            VoidFxEntity.spawn(
                                    level, 10, pos.add(0, getBbHeight() * 0.5, 0),
                                    pos, 2.0f, 14);
                            level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.ENDERMAN_TELEPORT,
                                    SoundSource.HOSTILE, 1.0f, 0.5f);
                            // A 360-degree turn limit snaps it to face the target at once on
                            // arrival.
                            face(target, 360.0f);
                            break;
                        }
                    }
                }
                if (t >= PHASE_TICKS) {
                    end();
                    // If the blink ends within 4 of a living target, a sweep starts at once and
                    // sets the same cooldown as one started from combat.
                    if (target != null && target.isAlive() && gapTo(target) < 4.0) {
                        // follow up with a reap when close
                        reapCooldown = Math.max(REAP_TICKS, cfg.reaperReapCooldown);
                        begin(REAP);
                    }
                }
            }
            default -> end();
        }
    }

    @Override
    public boolean killedEntity(@NotNull ServerLevel level, @NotNull LivingEntity victim) {
        // Soul points go to the master only when one exists and reaperHarvestSouls is positive;
        // marking the data dirty saves the change.
        LivingEntity summoner = master();
        int souls = NecroUndeadConfig.get().reaperHarvestSouls;
        if (summoner != null && souls > 0) {
            IExistence summonerEP = TensuraStorages.getExistenceFrom(summoner);
            summonerEP.setSoulPoints(summonerEP.getSoulPoints() + souls);
            summonerEP.markDirty();
        }
        // Heals 5% of max health per kill, 60 at the default 1200, whether or not a master exists.
        heal(getMaxHealth() * 0.05f);
        return super.killedEntity(level, victim);
    }

    /**
     * Vanilla undead sounds; pitch 0.5 plays them an octave lower.
     */
    @Override protected SoundEvent getAmbientSound() { return SoundEvents.PHANTOM_AMBIENT; }
    @Override protected SoundEvent getHurtSound(@NotNull DamageSource source) { return SoundEvents.WITHER_SKELETON_HURT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.WITHER_DEATH; }
    @Override public float getVoicePitch() { return 0.5f; }
}
