/*
 * Casts Tensura combat skills for a Vampirism minion, one attempt per call to tick at most, plus
 * an occasional barrier cast. tick reads only the minion's tickCount and random source: every 40th
 * tick it may try a barrier, and every tenth tick it picks one of sixteen skill slots, so one full
 * rotation takes 160 ticks. Each ranged attempt runs the same gate chain in order: target
 * validation, the autocast permission check, fetching a ready skill instance, and the magicule or
 * energy check. Only then does the minion face the target, swing, spawn the entity with damage
 * scaled from its attack attribute, play a sound and gain mastery. No mutable state is kept
 * between calls; everything else is constants.
 */
package com.github.ixrotro.trnightmare.compat.vampirism;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.mojang.datafixers.util.Pair;

import de.teamlapen.vampirism.entity.minion.MinionEntity;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.ability.skill.unique.SniperSkill;
import io.github.manasmods.tensura.config.ability.magic.SpiritualMagicConfig;
import io.github.manasmods.tensura.entity.magic.beam.BeamProjectile;
import io.github.manasmods.tensura.entity.magic.beam.ElectroBlastProjectile;
import io.github.manasmods.tensura.entity.magic.beam.SpatialRayProjectile;
import io.github.manasmods.tensura.entity.magic.field.Hellfire;
import io.github.manasmods.tensura.entity.projectile.magic.DimensionCutProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.FireBallProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.FireBoltProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.FlameSphereProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.IceLanceProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.LightningSphereProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.PoisonBallProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.SniperGrenadeProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.StoneShotProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.WaterBladeProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.WindBladeProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.WindSphereProjectile;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.entity.MiscEntityTypes;
import io.github.manasmods.tensura.registry.magic.AspectualMagics;
import io.github.manasmods.tensura.registry.magic.SpiritualMagics;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Optional;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Periodic Tensura ranged skill casts for Vampirism minions, one skill slot per stride.
 */
public final class VampirismMinionMobSkillCombat {

    /**
     * Ticks between skill slot attempts; tick divides tickCount by this to pick the slot, so
     * changing it changes both how often casts are tried and how long one rotation lasts (16 slots
     * times this value).
     */
    private static final int STRIDE_TICKS = 10;
    /** Skip attempts beyond this distance squared */
    private static final double RANGED_RANGE_SQ = 30.0 * 30.0;
    /** Base chance for a ranged cast attempt */
    private static final float RANGED_ROLL = 0.62f;

    /**
     * Flight speeds passed to setSpeed and shootToward for the simpler projectiles. Some spawn
     * methods below use literal speeds instead of these constants.
     */
    private static final float WATER_SPEED = 2.25f;
    private static final float WIND_SPEED = 2.0f;
    private static final float FIRE_SPEED = 1.85f;
    private static final float STONE_SPEED = 1.9f;
    private static final float FIRE_BOLT_SPEED = 1.55f;
    private static final float ICE_LANCE_SPEED = 2.0f;
    private static final float SPIRIT_WIND_SPEED = 1.65f;

    /**
     * Holds static helpers only and is never instantiated.
     */
    private VampirismMinionMobSkillCombat() {}

    /**
     * Entry point, expected to be called with a live minion on each of its ticks; all casting
     * decisions come from tickCount modulo arithmetic and the minion's random source.
     */
    public static void tick(MinionEntity<?> minion) {
        // Barrier roll on multiples of 40 with a 20% chance. It runs before the stride check, so
        // on a tick such as 40 or 80, which are also multiples of 10, a barrier try and a slot
        // attempt can both happen.
        if (minion.tickCount % 40 == 0 && minion.getRandom().nextFloat() < 0.20f) {
            tryRandomBarrierOrMultilayer(minion);
        }

        // Only every tenth tick continues; for example tickCount 165 returns here, while 170 goes
        // on to slot selection.
        if (minion.tickCount % STRIDE_TICKS != 0) {
            return;
        }
        // Maps the stride count onto slots 0 to 15. Example: tickCount 170 gives 170 / 10 = 17 and
        // floorMod(17, 16) = 1, so the wind cutter is tried. floorMod keeps the slot in range even
        // if the quotient were negative.
        int slot = Math.floorMod(minion.tickCount / STRIDE_TICKS, 16);
        // A slot whose attempt fails any check is simply skipped; no other skill is tried in its
        // place until the next stride.
        switch (slot) {
            case 0 -> tryShootWaterBlade(minion);
            case 1 -> tryShootWindCutter(minion);
            case 2 -> tryShootFireBall(minion);
            case 3 -> tryShootStoneShot(minion);
            case 4 -> tryShootSpiritualFireBolt(minion);
            case 5 -> tryShootIcicleLance(minion);
            case 6 -> tryShootSpiritualWindBlade(minion);
            case 7 -> tryThrowSniperGrenade(minion);
            case 8 -> trySolarBeam(minion);
            case 9 -> trySpatialRay(minion);
            case 10 -> tryDimensionCut(minion);
            case 11 -> tryElectroBlast(minion);
            case 12 -> tryFlameSphere(minion);
            case 13 -> tryHellfireField(minion);
            case 14 -> tryPoisonBall(minion);
            // Slot 15 splits its turn with a coin flip, so each of these two skills is tried about
            // once every 320 ticks instead of every 160.
            case 15 -> {
                if (minion.getRandom().nextBoolean()) {
                    tryWindSphereShot(minion);
                } else {
                    tryLightningSphere(minion);
                }
            }
            // Unreachable for floorMod results 0 to 15; present only to make the switch
            // exhaustive.
            default -> {}
        }
    }

    /**
     * Casts either the ranged or the multilayer barrier through the skill's own onPressed handler,
     * not by spawning entities here. It needs no target and runs regardless of combat state, so it
     * may fire while idle.
     */
    private static void tryRandomBarrierOrMultilayer(MinionEntity<?> minion) {
        // Anti-magic blocks barriers just as it blocks the ranged casts.
        if (!canCastMagics(minion)) {
            return;
        }
        boolean wantRanged = SkillUtils.hasSkill(minion, CommonSkills.RANGED_BARRIER.get());
        boolean wantMulti = SkillUtils.hasSkill(minion, ExtraSkills.MULTILAYER_BARRIER.get());
        if (!wantRanged && !wantMulti) {
            return;
        }
        ManasSkill pickSkill;
        // With both barriers known, the pick is a fair coin; with one, that one is used.
        if (wantRanged && wantMulti) {
            pickSkill = minion.getRandom().nextBoolean()
                    ? CommonSkills.RANGED_BARRIER.get()
                    : ExtraSkills.MULTILAYER_BARRIER.get();
        } else {
            pickSkill = wantRanged ? CommonSkills.RANGED_BARRIER.get() : ExtraSkills.MULTILAYER_BARRIER.get();
        }
        // Checked after the pick, so a disallowed choice ends this attempt instead of falling back
        // to the other barrier.
        if (!MinionSkillCompatHelper.permitsMinionServerAutocast(pickSkill)) {
            return;
        }

        // The skill must exist in the minion's own skill storage; hasSkill above passing does not
        // stop this from returning empty, in which case nothing happens.
        Optional<ManasSkillInstance> opt = SkillAPI.getSkillsFrom(minion).getSkill(pickSkill);
        if (opt.isEmpty()) {
            return;
        }
        ManasSkillInstance inst = opt.get();
        // Any mode on cooldown aborts the whole cast. Example: a skill with modes 0 and 1 where
        // only mode 1 is cooling down is still skipped.
        for (int m = 0; m < inst.getModes(); m++) {
            if (inst.onCoolDown(m)) {
                return;
            }
        }
        // Either barrier stops here when the magicule check reports the minion cannot pay for this
        // instance.
        if (pickSkill == CommonSkills.RANGED_BARRIER.get()) {
            if (LegacySkillHelper.outOfMagicule(minion, inst)) {
                return;
            }
        } else if (LegacySkillHelper.outOfMagicule(minion, inst)) {
            return;
        }
        try {
            // Presses mode 0 with the two trailing int arguments at 0. Any RuntimeException from
            // the skill's handler is swallowed so a failing barrier cannot break the minion's
            // tick.
            inst.getSkill().onPressed(inst, minion, 0, 0);
        } catch (RuntimeException ignored) {
            // Ignore a failed cast attempt by this minion
        }
    }

    /**
     * Reads the registered spiritual magic config each call, so damage, range and cast time follow
     * the current config values.
     */
    private static SpiritualMagicConfig.SolarBeam solarBeamCfg() {
        return ConfigRegistry.getConfig(SpiritualMagicConfig.class).SolarBeam;
    }

    /**
     * True unless the minion carries the anti-magic effect; used by both barrier and ranged
     * attempts.
     */
    private static boolean canCastMagics(LivingEntity entity) {
        return !entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_MAGIC));
    }

    /**
     * Returns the minion's current target when every check passes, or null to make the caller skip
     * its cast. Checks run in order: minion alive, target present, alive and not allied, within 30
     * blocks, in line of sight, the random roll, and finally anti-magic. The roll passes with
     * probability attemptChance, since nextFloat is in [0, 1) and only values above the chance
     * fail.
     */
    @Nullable
    private static LivingEntity validateRangedTarget(MinionEntity<?> minion, float attemptChance) {
        if (!minion.isAlive()) {
            return null;
        }
        LivingEntity target = minion.getTarget();
        if (target == null || !target.isAlive() || minion.isAlliedTo(target)) {
            return null;
        }
        // Compares squared distances to avoid a square root. Example: a target 25 blocks away
        // gives 625, which passes against 900; one 31 blocks away gives 961 and is rejected.
        if (minion.distanceToSqr(target) > RANGED_RANGE_SQ) {
            return null;
        }
        if (!minion.hasLineOfSight(target)) {
            return null;
        }
        // Example: the sniper grenade passes 0.62 * 0.92 = 0.5704, so about 57% of its slot turns
        // proceed past this point.
        if (minion.getRandom().nextFloat() > attemptChance) {
            return null;
        }
        if (!canCastMagics(minion)) {
            return null;
        }
        return target;
    }

    /**
     * Plays the cast sound at the minion's position for all nearby players (null player argument)
     * in the hostile category at volume 0.62. Pitch is 0.88 plus up to 0.14, so it lies in [0.88,
     * 1.02).
     */
    private static void play(MinionEntity<?> minion, SoundEvent cast) {
        minion.level().playSound(
                null,
                minion.getX(),
                minion.getY(),
                minion.getZ(),
                cast,
                SoundSource.HOSTILE,
                0.62f,
                0.88f + minion.getRandom().nextFloat() * 0.14f);
    }

    /**
     * Slot 0: water blade with RANGED_ROLL, about a 62% attempt chance. Damage is 1.75 times
     * attack, so an attack of 10 deals 17.5.
     */
    private static void tryShootWaterBlade(MinionEntity<?> minion) {
        LivingEntity target = validateRangedTarget(minion, RANGED_ROLL);
        if (target == null) {
            return;
        }
        ManasSkill skill = CommonSkills.WATER_BLADE.get();
        if (!MinionSkillCompatHelper.permitsMinionServerAutocast(skill)) {
            return;
        }
        // A null instance means the minion lacks the skill or cannot use it now; either way the
        // attempt ends before the minion turns or swings.
        ManasSkillInstance inst = MinionSkillCompatHelper.getMagicReadyForMinion(minion, skill);
        if (inst == null || LegacySkillHelper.outOfMagicule(minion, inst)) {
            return;
        }
        // Facing and swinging come only after every gate has passed, so failed attempts leave the
        // minion's look direction untouched.
        minion.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
        minion.swing(InteractionHand.MAIN_HAND, true);

        float atk = (float) minion.getAttributeValue(Attributes.ATTACK_DAMAGE);
        WaterBladeProjectile blade = new WaterBladeProjectile(minion.level(), minion);
        blade.setSkill(inst);
        blade.setMpCost(LegacySkillHelper.magiculeCost(skill, minion, inst));
        blade.setDamage(atk * 1.75f);
        blade.setNoGravity(true);
        blade.setSpeed(WATER_SPEED);
        // 0.017453292 is pi / 180, turning body yaw in degrees into radians. The offsets give
        // (-sin yaw, cos yaw), one block in the direction the body faces: yaw 0 gives about (0,
        // 1), so one block toward +z, and yaw 90 gives about (-1, 0).
        float angle = 0.017453292f * minion.yBodyRot;
        double xOffset = Mth.sin((float) (Math.PI + angle));
        double zOffset = Mth.cos(angle);
        // Spawns 0.15 below eye height one block ahead, using the minion's head yaw and pitch as
        // the blade's initial rotation.
        blade.moveTo(minion.getX() + xOffset, minion.getEyeY() - 0.15, minion.getZ() + zOffset, minion.getYRot(), minion.getXRot());
        // Aims at the target with inaccuracy 0.08; the same speed is also passed to setSpeed
        // above.
        blade.shootToward(target, WATER_SPEED, 0.08f);
        minion.level().addFreshEntity(blade);
        play(minion, TensuraSoundEvents.CAST_WATER.get());
        // Mastery is granted after spawning, so it counts every launched cast whether or not it
        // hits.
        inst.addMasteryPoint(minion, 1.5);
    }

    /**
     * Slot 1: wind cutter. With attack 10, direct damage is 16.5, secondary damage is 20, and
     * knock force is 2.5.
     */
    private static void tryShootWindCutter(MinionEntity<?> minion) {
        LivingEntity target = validateRangedTarget(minion, RANGED_ROLL);
        if (target == null) {
            return;
        }
        ManasSkill skill = AspectualMagics.WIND_CUTTER.get();
        if (!MinionSkillCompatHelper.permitsMinionServerAutocast(skill)) {
            return;
        }
        ManasSkillInstance inst = MinionSkillCompatHelper.getMagicReadyForMinion(minion, skill);
        if (inst == null || LegacySkillHelper.outOfMagicule(minion, inst)) {
            return;
        }
        minion.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
        minion.swing(InteractionHand.MAIN_HAND, true);

        float atk = (float) minion.getAttributeValue(Attributes.ATTACK_DAMAGE);
        WindBladeProjectile blade = new WindBladeProjectile(minion.level(), minion);
        blade.setSkill(inst);
        blade.setMpCost(LegacySkillHelper.magiculeCost(skill, minion, inst));
        blade.setDamage(atk * 1.65f);
        blade.setSecondaryDamage(atk * 2.0f);
        blade.setKnockForce(2.5f);
        blade.setNoGravity(true);
        blade.setSize(1.0f);
        float angle = 0.017453292f * minion.yBodyRot;
        double xOffset = Mth.sin((float) (Math.PI + angle));
        double zOffset = Mth.cos(angle);
        blade.moveTo(minion.getX() + xOffset, minion.getEyeY(), minion.getZ() + zOffset, minion.getYRot(), minion.getXRot());
        blade.shootToward(target, WIND_SPEED, 0.06f);
        minion.level().addFreshEntity(blade);
        play(minion, TensuraSoundEvents.CAST_WIND.get());
        inst.addMasteryPoint(minion, 1.5);
    }

    /**
     * Slot 2: fire ball, 1.85 times attack with 24 burn ticks. No spawn position is set here,
     * unlike the blades, so it starts wherever its constructor placed it.
     */
    private static void tryShootFireBall(MinionEntity<?> minion) {
        LivingEntity target = validateRangedTarget(minion, RANGED_ROLL);
        if (target == null) {
            return;
        }
        ManasSkill skill = AspectualMagics.FIRE_BALL.get();
        if (!MinionSkillCompatHelper.permitsMinionServerAutocast(skill)) {
            return;
        }
        ManasSkillInstance inst = MinionSkillCompatHelper.getMagicReadyForMinion(minion, skill);
        if (inst == null || LegacySkillHelper.outOfMagicule(minion, inst)) {
            return;
        }
        minion.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
        minion.swing(InteractionHand.MAIN_HAND, true);

        float atk = (float) minion.getAttributeValue(Attributes.ATTACK_DAMAGE);
        FireBallProjectile ball = new FireBallProjectile(minion.level(), minion);
        ball.setSkill(inst);
        ball.setMpCost(LegacySkillHelper.magiculeCost(skill, minion, inst));
        ball.setDamage(atk * 1.85f);
        ball.setBurnTicks(24);
        ball.setNoGravity(true);
        ball.setSpeed(FIRE_SPEED);
        ball.shootToward(target, FIRE_SPEED, 0.10f);
        minion.level().addFreshEntity(ball);
        play(minion, TensuraSoundEvents.CAST_FIRE.get());
        inst.addMasteryPoint(minion, 1.5);
    }

    /**
     * Slot 3: stone shot, 1.55 times attack direct and 2.1 times secondary, set to pierce
     * entities.
     */
    private static void tryShootStoneShot(MinionEntity<?> minion) {
        LivingEntity target = validateRangedTarget(minion, RANGED_ROLL);
        if (target == null) {
            return;
        }
        ManasSkill skill = AspectualMagics.STONE_SHOT.get();
        if (!MinionSkillCompatHelper.permitsMinionServerAutocast(skill)) {
            return;
        }
        ManasSkillInstance inst = MinionSkillCompatHelper.getMagicReadyForMinion(minion, skill);
        if (inst == null || LegacySkillHelper.outOfMagicule(minion, inst)) {
            return;
        }
        minion.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
        minion.swing(InteractionHand.MAIN_HAND, true);

        float atk = (float) minion.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // The Entity cast selects the constructor overload that takes a plain Entity owner.
        StoneShotProjectile shot = new StoneShotProjectile(minion.level(), (Entity) minion);
        shot.setSkill(inst);
        shot.setMpCost(LegacySkillHelper.magiculeCost(skill, minion, inst));
        shot.setDamage(atk * 1.55f);
        shot.setSecondaryDamage(atk * 2.1f);
        shot.setNoGravity(true);
        shot.setPiercingEntity(true);
        // Spawned exactly at eye position rather than one block ahead.
        shot.setPos(minion.getEyePosition());
        shot.shootToward(target, STONE_SPEED, 0.08f);
        minion.level().addFreshEntity(shot);
        play(minion, TensuraSoundEvents.CAST_EARTH.get());
        inst.addMasteryPoint(minion, 1.5);
    }

    /**
     * Slot 4: spiritual fire bolt at size 1.35. With attack 10 it deals 11 direct and 20
     * secondary, burns for 80 ticks and has an explosion radius of 1.
     */
    private static void tryShootSpiritualFireBolt(MinionEntity<?> minion) {
        LivingEntity target = validateRangedTarget(minion, RANGED_ROLL);
        if (target == null) {
            return;
        }
        ManasSkill skill = SpiritualMagics.FIRE_BOLT.get();
        if (!MinionSkillCompatHelper.permitsMinionServerAutocast(skill)) {
            return;
        }
        ManasSkillInstance inst = MinionSkillCompatHelper.getMagicReadyForMinion(minion, skill);
        if (inst == null || LegacySkillHelper.outOfMagicule(minion, inst)) {
            return;
        }
        minion.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
        minion.swing(InteractionHand.MAIN_HAND, true);

        float atk = (float) minion.getAttributeValue(Attributes.ATTACK_DAMAGE);
        FireBoltProjectile bolt = new FireBoltProjectile(minion.level(), minion);
        bolt.setSkill(inst);
        bolt.setMpCost(LegacySkillHelper.magiculeCost(skill, minion, inst));
        bolt.setSize(1.35f);
        bolt.setDamage(atk * 1.1f);
        bolt.setSecondaryDamage(atk * 2.0f);
        bolt.setBurnTicks(80);
        bolt.setExplosionRadius(1.0f);
        bolt.setSpeed(FIRE_BOLT_SPEED);
        bolt.setNoGravity(true);
        float angle = 0.017453292f * minion.yBodyRot;
        double xOffset = Mth.sin((float) (Math.PI + angle));
        double zOffset = Mth.cos(angle);
        bolt.moveTo(minion.getX() + xOffset, minion.getEyeY() - 0.2, minion.getZ() + zOffset, minion.getYRot(), minion.getXRot());
        bolt.shootToward(target, FIRE_BOLT_SPEED, 0.06f);
        minion.level().addFreshEntity(bolt);
        play(minion, TensuraSoundEvents.CAST_FIRE.get());
        inst.addMasteryPoint(minion, 1.5);
    }

    /**
     * Slot 5: icicle lance. Its damage factors are the lowest here (0.55 direct, 1.0 secondary),
     * with a hit radius of 3.
     */
    private static void tryShootIcicleLance(MinionEntity<?> minion) {
        LivingEntity target = validateRangedTarget(minion, RANGED_ROLL);
        if (target == null) {
            return;
        }
        ManasSkill skill = AspectualMagics.ICICLE_LANCE.get();
        if (!MinionSkillCompatHelper.permitsMinionServerAutocast(skill)) {
            return;
        }
        ManasSkillInstance inst = MinionSkillCompatHelper.getMagicReadyForMinion(minion, skill);
        if (inst == null || LegacySkillHelper.outOfMagicule(minion, inst)) {
            return;
        }
        minion.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
        minion.swing(InteractionHand.MAIN_HAND, true);

        float atk = (float) minion.getAttributeValue(Attributes.ATTACK_DAMAGE);
        float angle = 0.017453292f * minion.yBodyRot;
        double xOffset = Mth.sin((float) (Math.PI + angle));
        double zOffset = Mth.cos(angle);
        // The same one-block forward offset as the blades, computed into a Vec3 and applied with
        // setPos, so no rotation is copied onto the lance.
        Vec3 spawn = new Vec3(minion.getX() + xOffset, minion.getEyeY(), minion.getZ() + zOffset);

        IceLanceProjectile lance = new IceLanceProjectile(minion.level(), minion);
        lance.setSkill(inst);
        lance.setMpCost(LegacySkillHelper.magiculeCost(skill, minion, inst));
        lance.setNoGravity(true);
        lance.setPos(spawn);
        lance.setDamage(atk * 0.55f);
        lance.setSecondaryDamage(atk * 1.0f);
        lance.setHitRadius(3.0f);
        lance.shootToward(target, ICE_LANCE_SPEED, 0.07f);
        minion.level().addFreshEntity(lance);
        play(minion, TensuraSoundEvents.CAST_ICE.get());
        inst.addMasteryPoint(minion, 1.5);
    }

    /**
     * Slot 6: the spiritual wind blade reuses the wind blade entity with weaker factors than the
     * wind cutter (1.45 and 1.85 against 1.65 and 2.0), a lower knock force and its own speed.
     */
    private static void tryShootSpiritualWindBlade(MinionEntity<?> minion) {
        LivingEntity target = validateRangedTarget(minion, RANGED_ROLL);
        if (target == null) {
            return;
        }
        ManasSkill skill = SpiritualMagics.WIND_BLADE.get();
        if (!MinionSkillCompatHelper.permitsMinionServerAutocast(skill)) {
            return;
        }
        ManasSkillInstance inst = MinionSkillCompatHelper.getMagicReadyForMinion(minion, skill);
        if (inst == null || LegacySkillHelper.outOfMagicule(minion, inst)) {
            return;
        }
        minion.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
        minion.swing(InteractionHand.MAIN_HAND, true);

        float atk = (float) minion.getAttributeValue(Attributes.ATTACK_DAMAGE);
        WindBladeProjectile blade = new WindBladeProjectile(minion.level(), minion);
        blade.setSkill(inst);
        blade.setMpCost(LegacySkillHelper.magiculeCost(skill, minion, inst));
        blade.setSpeed(SPIRIT_WIND_SPEED);
        blade.setDamage(atk * 1.45f);
        blade.setSecondaryDamage(atk * 1.85f);
        blade.setKnockForce(2.0f);
        blade.setNoGravity(true);
        blade.setSize(1.0f);
        float angle = 0.017453292f * minion.yBodyRot;
        double xOffset = Mth.sin((float) (Math.PI + angle));
        double zOffset = Mth.cos(angle);
        blade.moveTo(minion.getX() + xOffset, minion.getEyeY(), minion.getZ() + zOffset, minion.getYRot(), minion.getXRot());
        blade.shootToward(target, SPIRIT_WIND_SPEED, 0.06f);
        minion.level().addFreshEntity(blade);
        play(minion, TensuraSoundEvents.CAST_WIND.get());
        inst.addMasteryPoint(minion, 1.5);
    }

    /**
     * Slot 7: sniper grenade. Unlike the magic slots it checks energy through EnergyHelper for
     * mode 0, and it sets its own cooldown from the sniper config after launch.
     */
    private static void tryThrowSniperGrenade(MinionEntity<?> minion) {
        LivingEntity target = validateRangedTarget(minion, RANGED_ROLL * 0.92f);
        if (target == null) {
            return;
        }
        ManasSkill skill = UniqueSkills.SNIPER.get();
        if (!MinionSkillCompatHelper.permitsMinionServerAutocast(skill)) {
            return;
        }
        ManasSkillInstance inst = MinionSkillCompatHelper.getMagicReadyForMinion(minion, skill);
        if (inst == null || EnergyHelper.isOutOfEnergy(minion, inst, 0)) {
            return;
        }
        minion.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
        minion.swing(InteractionHand.MAIN_HAND, true);

        SniperGrenadeProjectile grenade = new SniperGrenadeProjectile(minion.level(), minion);
        grenade.setSpeed(2.0f);
        grenade.setExplosionRadius(SniperSkill.CONFIG.grenadeExplosion);
        // The skill is cast to TensuraSkill to fit this setter, and mode 0 is passed;
        // setPosAndShoot then places and launches the grenade from the minion.
        grenade.setSkill(minion, inst, (TensuraSkill) skill, 0);
        grenade.setPosAndShoot(minion);
        minion.level().addFreshEntity(grenade);
        // The cooldown on mode 0 uses the mastered value once the instance is mastered, otherwise
        // the normal value; later attempts wait on it through getMagicReadyForMinion.
        inst.setCoolDown(
                inst.isMastered(minion)
                        ? SniperSkill.CONFIG.grenadeCooldownMastered
                        : SniperSkill.CONFIG.grenadeCooldown,
                0);
        play(minion, TensuraSoundEvents.CAST_FIRE.get());
        inst.addMasteryPoint(minion, 1.5);
    }

    /**
     * Slot 8: solar beam at about a 44.6% attempt chance (0.62 * 0.72). Damage, range and cast
     * time come from config rather than from the minion's attack.
     */
    private static void trySolarBeam(MinionEntity<?> minion) {
        LivingEntity target = validateRangedTarget(minion, RANGED_ROLL * 0.72f);
        if (target == null) {
            return;
        }
        ManasSkill skill = SpiritualMagics.SOLAR_BEAM.get();
        if (!MinionSkillCompatHelper.permitsMinionServerAutocast(skill)) {
            return;
        }
        ManasSkillInstance inst = MinionSkillCompatHelper.getMagicReadyForMinion(minion, skill);
        if (inst == null || LegacySkillHelper.outOfMagicule(minion, inst)) {
            return;
        }
        SpiritualMagic sm = (SpiritualMagic) skill;
        // The aura and magicule costs for mode 0 are computed once and passed as both cost pairs
        // of the lasting beam.
        Pair<Double, Double> cost = Pair.of(sm.getAuraCost(minion, inst, 0), sm.getMagiculeCost(minion, inst, 0));
        SpiritualMagicConfig.SolarBeam cfg = solarBeamCfg();
        // BeamID is reset to 0 in the instance tag before a new beam is spawned.
        inst.getOrCreateTag().putInt("BeamID", 0);

        minion.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
        minion.swing(InteractionHand.MAIN_HAND, true);
        BeamProjectile.spawnLastingBeam(
                MiscEntityTypes.SOLAR_BEAM.get(),
                cfg.damage,
                1.0f,
                cfg.range,
                minion,
                inst,
                0,
                cost,
                cost,
                cfg.castTime);
        play(minion, TensuraSoundEvents.CAST_LIGHT.get());
        // A heavier cast, so it grants 2.0 mastery instead of 1.5.
        inst.addMasteryPoint(minion, 2.0);
    }

    /**
     * Slot 9: spatial ray from the spatial manipulation skill, about a 42.2% attempt chance. It
     * shares that skill instance and its cooldown state with the dimension cut in slot 10.
     */
    private static void trySpatialRay(MinionEntity<?> minion) {
        LivingEntity target = validateRangedTarget(minion, RANGED_ROLL * 0.68f);
        if (target == null) {
            return;
        }
        ManasSkill skill = ExtraSkills.SPATIAL_MANIPULATION.get();
        if (!MinionSkillCompatHelper.permitsMinionServerAutocast(skill)) {
            return;
        }
        ManasSkillInstance inst = MinionSkillCompatHelper.getMagicReadyForMinion(minion, skill);
        if (inst == null || LegacySkillHelper.outOfMagicule(minion, inst)) {
            return;
        }
        minion.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
        minion.swing(InteractionHand.MAIN_HAND, true);

        // No shootToward is called. The ray follows its owner and is placed at eye position right
        // after the minion has turned to the target, with a 30 block range, a life of 25 and
        // double attack damage.
        SpatialRayProjectile ray = new SpatialRayProjectile(minion.level(), minion);
        ray.setFollowingOwner(true);
        ray.setSize(1.0f);
        ray.setLife(25);
        float damage = (float) (minion.getAttributeValue(Attributes.ATTACK_DAMAGE) * 2.0D);
        ray.setDamage(damage);
        ray.setRange(30.0f);
        ray.setPos(minion.getEyePosition());
        ray.setSkill(inst);
        ray.setMpCost(LegacySkillHelper.magiculeCost(skill, minion, inst));
        minion.level().addFreshEntity(ray);
        play(minion, TensuraSoundEvents.CAST_SPACE.get());
        inst.addMasteryPoint(minion, 2.0);
    }

    /**
     * Slot 10: dimension cut, same skill and attempt chance as the spatial ray, dealing plain
     * attack damage.
     */
    private static void tryDimensionCut(MinionEntity<?> minion) {
        LivingEntity target = validateRangedTarget(minion, RANGED_ROLL * 0.68f);
        if (target == null) {
            return;
        }
        ManasSkill skill = ExtraSkills.SPATIAL_MANIPULATION.get();
        if (!MinionSkillCompatHelper.permitsMinionServerAutocast(skill)) {
            return;
        }
        ManasSkillInstance inst = MinionSkillCompatHelper.getMagicReadyForMinion(minion, skill);
        if (inst == null || LegacySkillHelper.outOfMagicule(minion, inst)) {
            return;
        }
        minion.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
        minion.swing(InteractionHand.MAIN_HAND, true);

        DimensionCutProjectile cut = new DimensionCutProjectile(minion.level(), minion);
        cut.setSkill(inst);
        float angle = 0.017453292f * minion.yBodyRot;
        double xOffset = Mth.sin((float) (Math.PI + angle));
        double zOffset = Mth.cos(angle);
        cut.moveTo(minion.getX() + xOffset, minion.getEyeY() - 0.2, minion.getZ() + zOffset, minion.getYRot(), minion.getXRot());
        cut.setDamage((float) minion.getAttributeValue(Attributes.ATTACK_DAMAGE));
        cut.setSpeed(2.0f);
        cut.setMpCost(LegacySkillHelper.magiculeCost(skill, minion, inst));
        cut.setNoGravity(true);
        // Aims with speed argument 1.0 and zero inaccuracy; setSpeed above holds 2.0 separately.
        cut.shootToward(target, 1.0f, 0.0f);
        minion.level().addFreshEntity(cut);
        play(minion, TensuraSoundEvents.CAST_SPACE.get());
        inst.addMasteryPoint(minion, 1.5);
    }

    /**
     * Slot 11: electro blast, about a 40.3% attempt chance. Like the spatial ray it follows its
     * owner, with a range of 20, double attack damage and an explosion radius of 2.
     */
    private static void tryElectroBlast(MinionEntity<?> minion) {
        LivingEntity target = validateRangedTarget(minion, RANGED_ROLL * 0.65f);
        if (target == null) {
            return;
        }
        ManasSkill skill = SpiritualMagics.ELECTRO_BLAST.get();
        if (!MinionSkillCompatHelper.permitsMinionServerAutocast(skill)) {
            return;
        }
        ManasSkillInstance inst = MinionSkillCompatHelper.getMagicReadyForMinion(minion, skill);
        if (inst == null || LegacySkillHelper.outOfMagicule(minion, inst)) {
            return;
        }
        minion.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
        minion.swing(InteractionHand.MAIN_HAND, true);

        ElectroBlastProjectile beam = new ElectroBlastProjectile(minion.level(), minion);
        beam.setFollowingOwner(true);
        beam.setSize(1.0f);
        beam.setLife(25);
        beam.setDamage((float) (minion.getAttributeValue(Attributes.ATTACK_DAMAGE) * 2.0D));
        beam.setExplosionRadius(2.0f);
        beam.setRange(20.0f);
        beam.setPos(minion.getEyePosition());
        beam.setSkill(inst);
        beam.setMpCost(LegacySkillHelper.magiculeCost(skill, minion, inst));
        minion.level().addFreshEntity(beam);
        play(minion, TensuraSoundEvents.CAST_LIGHTNING.get());
        inst.addMasteryPoint(minion, 2.0);
    }

    /**
     * Slot 12: flame sphere from the flame manipulation skill, about a 34.1% attempt chance. With
     * attack 10 it deals 28, with 90 burn ticks and an explosion radius of 3.5.
     */
    private static void tryFlameSphere(MinionEntity<?> minion) {
        LivingEntity target = validateRangedTarget(minion, RANGED_ROLL * 0.55f);
        if (target == null) {
            return;
        }
        ManasSkill skill = ExtraSkills.FLAME_MANIPULATION.get();
        if (!MinionSkillCompatHelper.permitsMinionServerAutocast(skill)) {
            return;
        }
        ManasSkillInstance inst = MinionSkillCompatHelper.getMagicReadyForMinion(minion, skill);
        if (inst == null || LegacySkillHelper.outOfMagicule(minion, inst)) {
            return;
        }
        minion.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
        minion.swing(InteractionHand.MAIN_HAND, true);

        FlameSphereProjectile orb = new FlameSphereProjectile(minion.level(), minion);
        orb.setDamage((float) (minion.getAttributeValue(Attributes.ATTACK_DAMAGE) * 2.8D));
        orb.setBurnTicks(90);
        orb.setMpCost(LegacySkillHelper.magiculeCost(skill, minion, inst));
        orb.setSkill(inst);
        orb.setExplosionRadius(3.5f);
        // Starts two blocks above the eyes, holds an owner offset of 2.5 above the minion, and
        // uses a 14-tick delay with size growth of 0.12 per the delay settings. Its aim comes from
        // a look distance of 28, not from shootToward.
        orb.setPos(minion.getEyePosition().add(0.0D, 2.0D, 0.0D));
        orb.setOwnerOffset(new Vec3(0.0D, 2.5D, 0.0D));
        orb.setLookDistance(28.0f);
        orb.setDelayTick(14);
        orb.setDelaySizeChange(0.12f);
        orb.setNoGravity(true);
        minion.level().addFreshEntity(orb);
        play(minion, TensuraSoundEvents.CAST_FIRE.get());
        inst.addMasteryPoint(minion, 2.0);
    }

    /**
     * Slot 13: hellfire field at the lowest attempt chance, 0.62 * 0.32 = 0.1984, and the highest
     * damage factor, 5.5 times attack. It also gives the most mastery, 2.5.
     */
    private static void tryHellfireField(MinionEntity<?> minion) {
        LivingEntity target = validateRangedTarget(minion, RANGED_ROLL * 0.32f);
        if (target == null) {
            return;
        }
        ManasSkill skill = SpiritualMagics.HELLFIRE.get();
        if (!MinionSkillCompatHelper.permitsMinionServerAutocast(skill)) {
            return;
        }
        ManasSkillInstance inst = MinionSkillCompatHelper.getMagicReadyForMinion(minion, skill);
        if (inst == null || LegacySkillHelper.outOfMagicule(minion, inst)) {
            return;
        }
        minion.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
        minion.swing(InteractionHand.MAIN_HAND, true);

        Hellfire sphere = new Hellfire(minion.level(), (Entity) minion);
        sphere.setDamage((float) (minion.getAttributeValue(Attributes.ATTACK_DAMAGE) * 5.5D));
        sphere.setMpCost(LegacySkillHelper.magiculeCost(skill, minion, inst));
        sphere.setSkill(inst);
        sphere.setLife(55);
        sphere.setSize(2.2f);
        // Centres the field on the target rather than the minion. Example: a target 1.8 tall at y
        // 64 gives a centre of 64.9, and the sphere is placed at 64.9 - 2.2 = 62.7.
        Vec3 pos = target.position().add(0.0D, (double) (target.getBbHeight() / 2.0f), 0.0D);
        sphere.setPos(pos.x(), pos.y() - (double) sphere.getSize(), pos.z());
        minion.level().addFreshEntity(sphere);
        play(minion, TensuraSoundEvents.CAST_FIRE.get());
        inst.addMasteryPoint(minion, 2.5);
    }

    /**
     * Slot 14: poison ball from the water manipulation skill, 0.62 * 0.50 = 31% attempt chance,
     * 2.6 times attack damage.
     */
    private static void tryPoisonBall(MinionEntity<?> minion) {
        LivingEntity target = validateRangedTarget(minion, RANGED_ROLL * 0.50f);
        if (target == null) {
            return;
        }
        ManasSkill skill = ExtraSkills.WATER_MANIPULATION.get();
        if (!MinionSkillCompatHelper.permitsMinionServerAutocast(skill)) {
            return;
        }
        ManasSkillInstance inst = MinionSkillCompatHelper.getMagicReadyForMinion(minion, skill);
        if (inst == null || LegacySkillHelper.outOfMagicule(minion, inst)) {
            return;
        }
        minion.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
        minion.swing(InteractionHand.MAIN_HAND, true);

        PoisonBallProjectile ball = new PoisonBallProjectile(minion.level(), minion);
        ball.setDamage((float) (minion.getAttributeValue(Attributes.ATTACK_DAMAGE) * 2.6D));
        ball.setMpCost(LegacySkillHelper.magiculeCost(skill, minion, inst));
        ball.setSkill(inst);
        ball.setPos(minion.getEyePosition().add(0.0D, 3.0D, 0.0D));
        ball.setOwnerOffset(new Vec3(0.0D, 2.5D, 0.0D));
        ball.setLookDistance(28.0f);
        ball.setDelayTick(14);
        ball.setDelaySizeChange(0.25f);
        ball.setNoGravity(true);
        // Applies fatal poison within a radius of 3 for 200 ticks (10 seconds at 20 ticks per
        // second) at amplifier 1, which is level II. The flags mark it ambient, hide its particles
        // and show its icon.
        ball.setMobEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.FATAL_POISON), 200, 1, true, false, true));
        ball.setEffectRange(3.0f);
        minion.level().addFreshEntity(ball);
        play(minion, TensuraSoundEvents.CAST_WATER.get());
        inst.addMasteryPoint(minion, 2.0);
    }

    /**
     * Slot 15 heads: wind sphere from wind manipulation, about 38.4% after the coin flip, plain
     * attack damage, launched one block ahead with zero inaccuracy.
     */
    private static void tryWindSphereShot(MinionEntity<?> minion) {
        LivingEntity target = validateRangedTarget(minion, RANGED_ROLL * 0.62f);
        if (target == null) {
            return;
        }
        ManasSkill skill = ExtraSkills.WIND_MANIPULATION.get();
        if (!MinionSkillCompatHelper.permitsMinionServerAutocast(skill)) {
            return;
        }
        ManasSkillInstance inst = MinionSkillCompatHelper.getMagicReadyForMinion(minion, skill);
        if (inst == null || LegacySkillHelper.outOfMagicule(minion, inst)) {
            return;
        }
        minion.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
        minion.swing(InteractionHand.MAIN_HAND, true);

        WindSphereProjectile sphere = new WindSphereProjectile(minion.level(), minion);
        sphere.setSize(0.75f);
        sphere.setSkill(inst);
        float angle = 0.017453292f * minion.yBodyRot;
        double xOffset = Mth.sin((float) (Math.PI + angle));
        double zOffset = Mth.cos(angle);
        sphere.moveTo(minion.getX() + xOffset, minion.getEyeY() - 0.2, minion.getZ() + zOffset, minion.getYRot(), minion.getXRot());
        sphere.setDamage((float) minion.getAttributeValue(Attributes.ATTACK_DAMAGE));
        sphere.setMpCost(LegacySkillHelper.magiculeCost(skill, minion, inst));
        sphere.setSpeed(1.5f);
        sphere.setNoGravity(true);
        sphere.shootToward(target, 1.0f, 0.0f);
        minion.level().addFreshEntity(sphere);
        play(minion, TensuraSoundEvents.CAST_WIND.get());
        inst.addMasteryPoint(minion, 1.5);
    }

    /**
     * Slot 15 tails: lightning sphere, using the same wind manipulation skill as the wind sphere,
     * so both draw on one instance. Its attempt chance is 0.62 * 0.48, about 29.8%.
     */
    private static void tryLightningSphere(MinionEntity<?> minion) {
        LivingEntity target = validateRangedTarget(minion, RANGED_ROLL * 0.48f);
        if (target == null) {
            return;
        }
        ManasSkill skill = ExtraSkills.WIND_MANIPULATION.get();
        if (!MinionSkillCompatHelper.permitsMinionServerAutocast(skill)) {
            return;
        }
        ManasSkillInstance inst = MinionSkillCompatHelper.getMagicReadyForMinion(minion, skill);
        if (inst == null || LegacySkillHelper.outOfMagicule(minion, inst)) {
            return;
        }
        minion.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
        minion.swing(InteractionHand.MAIN_HAND, true);

        LightningSphereProjectile sphere = new LightningSphereProjectile(minion.level(), minion);
        // Starts tiny at 0.12, three blocks above the eyes, and changes size by 0.1 over a 22-tick
        // delay, longer than the 14 ticks of the flame and poison spheres.
        sphere.setSize(0.12f);
        sphere.setDamage((float) (minion.getAttributeValue(Attributes.ATTACK_DAMAGE) * 2.7D));
        sphere.setMpCost(LegacySkillHelper.magiculeCost(skill, minion, inst));
        sphere.setSkill(inst);
        sphere.setExplosionRadius(3.5f);
        sphere.setPos(minion.getEyePosition().add(0.0D, 3.0D, 0.0D));
        sphere.setOwnerOffset(new Vec3(0.0D, 2.5D, 0.0D));
        sphere.setLookDistance(28.0f);
        sphere.setDelayTick(22);
        sphere.setDelaySizeChange(0.1f);
        sphere.setNoGravity(true);
        // Paralysis on the same terms as the poison ball: 200 ticks, amplifier 1, radius 3.
        sphere.setMobEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), 200, 1, true, false, true));
        sphere.setEffectRange(3.0f);
        minion.level().addFreshEntity(sphere);
        play(minion, TensuraSoundEvents.CAST_LIGHTNING.get());
        inst.addMasteryPoint(minion, 2.0);
    }
}
