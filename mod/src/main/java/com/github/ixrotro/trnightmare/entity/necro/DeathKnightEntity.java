/*
 * Defines a heavy, ground-bound undead knight whose melee fight alternates between a frontal
 * cleave and a guard stance that ends in a shield bash. combat picks an action each time it is
 * called and begin starts it. perform then runs once per action tick, landing damage at a fixed
 * tick and calling end once the action's length is reached. Two cooldown fields, counted down in
 * customServerAiStep, throttle the choice, while NecroUndeadConfig values override base attributes
 * and supply hit damage. hurt cuts incoming damage while the guard is up, and guard and bash turn
 * the action age into 0..1 weights.
 */
package com.github.ixrotro.trnightmare.entity.necro;

import com.github.ixrotro.trnightmare.config.mob.NecroUndeadConfig;
import com.github.ixrotro.trnightmare.feature.cosmetic.NecroCosmetics;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DeathKnightEntity extends NecroUndeadEntity {
    /**
     * Action id, total length in ticks and the tick on which the blow lands; perform compares its
     * tick argument t against the last two.
     */
    public static final int    CLEAVE      = 1;      public static final int CLEAVE_TICKS = 22;      public static final int CLEAVE_HIT = 11;
    /**
     * Same layout for the guard: incoming damage is reduced until GUARD_BASH, the bash lands on
     * that tick, and the action ends at GUARD_TICKS.
     */
    public static final int    GUARD       = 2;      public static final int GUARD_TICKS  = 36;      public static final int GUARD_BASH = 30;

    private int cleaveCooldown;
    /**
     * Starts at 60 so a freshly spawned knight waits before its first guard.
     */
    private int guardCooldown = 60;

    public DeathKnightEntity(EntityType<? extends DeathKnightEntity> type, Level level) {
        super(type, level);
        // Killing the knight yields no experience.
        this.xpReward = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 600.0).add(Attributes.ATTACK_DAMAGE, 60.0)
                .add(Attributes.ARMOR, 24.0).add(Attributes.ARMOR_TOUGHNESS, 10.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30).add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.7).add(Attributes.STEP_HEIGHT, 1.0)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 2000.0);
    }

    @Override protected boolean hovers() { return false; }

    @Override protected NecroCosmetics.Part[] tintParts() {
        return new NecroCosmetics.Part[]{NecroCosmetics.Part.KNIGHT_ARMOR, NecroCosmetics.Part.KNIGHT_BLOOD};
    }

    @Override protected void configure(NecroUndeadConfig cfg) {
        // Clamped to at least 1 so a zero or negative config value cannot leave the knight without
        // health.
        setBase(Attributes.MAX_HEALTH, Math.max(1.0, cfg.knightHealth));
        setBase(Attributes.ARMOR, cfg.knightArmor);
        setBase(Attributes.ATTACK_DAMAGE, cfg.knightCleaveDamage);
    }

    @Override protected void customServerAiStep() {
        if (cleaveCooldown > 0) cleaveCooldown--;
        // Only counts down while no action runs, so time spent cleaving or guarding does not
        // shorten the guard cooldown.
        if (guardCooldown > 0 && !acting()) guardCooldown--;
        super.customServerAiStep();
    }

    @Override protected void combat(ServerLevel level, LivingEntity target, double distance) {
        NecroUndeadConfig cfg = NecroUndeadConfig.get();
        face(target, 20f);
        // Cleave is checked first and returns, so when the target is in cleave range and the
        // cooldown is ready it wins over guard.
        if (distance < 2.8 && cleaveCooldown <= 0) {
            // The cooldown is never shorter than the 22-tick swing, even if the config sets less.
            cleaveCooldown = Math.max(CLEAVE_TICKS, cfg.knightCleaveCooldown);
            begin(CLEAVE);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.WITHER_SKELETON_AMBIENT, SoundSource.HOSTILE, 1f, 0.6f);
            return;
        }
        // Guard needs the target within 5 blocks, a ready cooldown, health under 70% of max (e.g.
        // below 420 of 600), and a 1-in-20 roll on each call.
        if (distance < 5.0 && guardCooldown <= 0 && getHealth() < getMaxHealth() * 0.7f && getRandom().nextInt(20) == 0) {
            guardCooldown = cfg.knightGuardCooldown;
            begin(GUARD);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.HOSTILE, 1f, 0.6f);
            return;
        }
        // With neither action chosen, the knight closes in on the target.
        chase(this, target, 1.15);
    }

    @Override protected void perform(ServerLevel level, int action, int t, @Nullable LivingEntity target) {
        NecroUndeadConfig cfg = NecroUndeadConfig.get();
        switch (action) {
            case CLEAVE -> {
                face(target, 25f);
                if (t == CLEAVE_HIT) {
                    boolean hit = false;
                    Vec3 fwd = forward();
                    for (LivingEntity victim : inFront(3.6, 0.1)) {
                        strike(victim, damageSources().mobAttack(this), (float) cfg.knightCleaveDamage);
                        // Pushes victims along the knight's facing plus a small lift; hurtMarked
                        // makes the server send the new velocity to clients.
                        victim.setDeltaMovement(victim.getDeltaMovement().add(fwd.scale(0.8)).add(0, 0.25, 0));
                        victim.hurtMarked = true;
                        hit = true;
                    }
                    level.playSound(null, getX(), getY(), getZ(),
                            hit ? SoundEvents.PLAYER_ATTACK_CRIT : SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 1.4f, 0.6f);
                }
                // Ends on tick 22, eleven ticks after the hit.
                if (t >= CLEAVE_TICKS) end();
            }
            case GUARD -> {
                face(target, 15f);
                if (t == GUARD_BASH) {
                    Vec3 fwd = forward();
                    for (LivingEntity victim : inFront(2.8, 0.3)) {
                        strike(victim, damageSources().mobAttack(this), (float) cfg.knightBashDamage);
                        victim.setDeltaMovement(victim.getDeltaMovement().add(fwd.scale(1.6)).add(0, 0.4, 0));
                        victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 2), this);
                        victim.hurtMarked = true;
                    }
                    level.playSound(null, getX(), getY(), getZ(), SoundEvents.SHIELD_BLOCK, SoundSource.HOSTILE, 1.5f, 0.6f);
                }
                if (t >= GUARD_TICKS) end();
            }
            // Any unknown action id ends immediately.
            default -> end();
        }
    }

    public float guard(float p) {
        if (action() != GUARD) return 0f;
        // Example: at age 2.5 the fade-in is 0.5, at age 33 the fade-out is 1 - 3/6 = 0.5, and
        // between 5 and 30 the weight is 1.
        float a = actionAge(p);
        float in = Math.min(1f, a / 5f);
        float out = a > 30f ? Math.max(0f, 1f - (a - 30f) / 6f) : 1f;
        return in * out;
    }
    public float bash(float p) {
        if (action() != GUARD) return 0f;
        // Age is measured from the bash tick: the weight ramps up over the 3 ticks before it and
        // down over the 6 after, so 1.5 ticks before gives 0.5 and 3 ticks after gives 0.5.
        float a = actionAge(p) - GUARD_BASH;
        if (a < -3f || a > 6f) return 0f;
        return a < 0f ? (a + 3f) / 3f : 1f - a / 6f;
    }

    @Override public boolean hurt(@NotNull DamageSource source, float amount) {
        // Projectile damage is cut to 70% first and the guard reduction multiplies on top, so with
        // a reduction of 0.5 a 100-point projectile hit becomes 35.
        if (source.is(DamageTypeTags.IS_PROJECTILE)) amount *= 0.7f;
        // The guard blocks only until the bash tick, and never against damage tagged as bypassing
        // invulnerability.
        if (action() == GUARD && actionAge(0f) < GUARD_BASH && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            amount *= (float)(1.0 - NecroUndeadConfig.get().knightGuardReduction);
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.SHIELD_BLOCK, SoundSource.HOSTILE, 1f, 0.8f);
        }
        return super.hurt(source, amount);
    }

    @Override protected SoundEvent getAmbientSound() { return SoundEvents.WITHER_SKELETON_AMBIENT; }
    @Override protected SoundEvent getHurtSound(@NotNull DamageSource source) { return SoundEvents.WITHER_SKELETON_HURT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.WITHER_SKELETON_DEATH; }
    @Override public float getVoicePitch() { return 0.6f; }
}
