/*
 * Grants the water grace. While the skill is kept, the base class's tick calls tickGrace, which
 * refills air, heals once a second in water or rain, and pulses an effect during the liquid state.
 * The damage hooks refuse drowning, refuse physical hits while the liquid end time in the instance
 * tag is still ahead, and otherwise scale physical hits down; liquefy adds a throttled splash to
 * these hits. Key presses dispatch by mode index to four casts, each gated on cooldown and cost.
 * Each cast registers a GraceZones zone or writes the liquid tag, sends an effect packet, and ends
 * with finish.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.grace;

import com.github.ixrotro.trnightmare.config.ability.skill.GraceConfig;
import com.github.ixrotro.trnightmare.network.play2client.GraceFxPacket;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

/**
 * Water grace. While kept it refills air, heals in water or rain, and softens physical hits with a
 * liquefy splash (while the Liquid state is active physical hits are ignored entirely; drowning always is).
 * Four activate modes:
 * <ul>
 *   <li><b>Mizubashira</b> — a delayed water pillar at the aim point with a splash and a lingering puddle.</li>
 *   <li><b>Prison</b> — trap a hostile target inside a water prison that damages it for a period.</li>
 *   <li><b>Liquid</b> — enter the liquid state for a configured time.</li>
 *   <li><b>Boundless Ocean</b> — a damaging zone with a current around the caster's position.</li>
 * </ul>
 */
public class GraceOceanSkill extends GraceSkill {
    /**
     * Indices match the order of names passed to the super constructor, so getModeId maps 0 to
     * mizubashira through 3 to ocean, and onPressed switches on the same values.
     */
    public static final int MODE_MIZUBASHIRA = 0, MODE_PRISON = 1, MODE_LIQUID = 2, MODE_OCEAN = 3;
    /**
     * Instance-tag key for the game time at which the liquid state ends; an absent key reads as 0,
     * so the state starts inactive.
     */
    private static final String TAG_LIQUID = "graceLiquidUntil";
    /**
     * Instance-tag key for the game time of the last liquefy splash, used to throttle it.
     */
    private static final String TAG_LIQUEFY_AT = "graceLiquefyAt";

    public GraceOceanSkill() {
        super("grace_ocean", GraceAuthority.Element.WATER, "mizubashira", "prison", "liquid", "ocean");
    }

    public static GraceConfig.Ocean cfg() { return GraceConfig.get().ocean; }
    @Override public GraceConfig.Ocean DefaultConfig() { return cfg(); }
    @Override protected double masteredPower() { return cfg().masteredPower; }

    /**
     * True while the stored end time is later than the current game time, so the state lapses by
     * itself with no clearing step.
     */
    private static boolean liquid(ManasSkillInstance i, LivingEntity e) {
        return i.getOrCreateTag().getLong(TAG_LIQUID) > e.level().getGameTime();
    }

    @Override
    protected void tickGrace(ManasSkillInstance i, LivingEntity e, ServerLevel level) {
        // Runs every tick, so air never stays below full for more than one tick.
        if (e.getAirSupply() < e.getMaxAirSupply()) e.setAirSupply(e.getMaxAirSupply());
        // Fires every 20 ticks; the heal is bodyHeal times power, so masteredPower 2 doubles it
        // for a mastered user.
        if (e.tickCount % 20 == 0 && e.isInWaterOrRain() && e.getHealth() < e.getMaxHealth()) {
            e.heal((float) (cfg().bodyHeal * power(i, e)));
        }
        if (liquid(i, e) && e.tickCount % 10 == 0) {
            fx(level, 22, e, e.position(), Vec3.ZERO, 14, 1f, 0);
        }
    }

    @Override protected void cleanup(ManasSkillInstance i, LivingEntity e) { }

    private static boolean physical(DamageSource s) {
        // A projectile as direct entity counts as physical even when Tensura does not flag the
        // hit.
        return TensuraDamageHelper.isPhysicalAttack(s) || s.getDirectEntity() instanceof Projectile;
    }

    private static void liquefy(ManasSkillInstance i, LivingEntity e, DamageSource s, boolean full) {
        if (!(e.level() instanceof ServerLevel level)) return;
        CompoundTag tag = i.getOrCreateTag();
        long now = level.getGameTime();
        // At most one splash per 6 ticks; hits inside that window are still reduced or refused,
        // only the effect and sound are skipped.
        if (now - tag.getLong(TAG_LIQUEFY_AT) < 6) return;
        tag.putLong(TAG_LIQUEFY_AT, now);
        // Chest sits at 60% of hitbox height, e.g. 1.08 blocks up for a 1.8-tall entity.
        Vec3 chest = e.position().add(0, e.getBbHeight() * 0.6, 0);
        // The direct entity (such as a projectile) wins over the attacker so the splash faces the
        // incoming hit; with neither, the look direction is used.
        Entity from = s.getDirectEntity() != null ? s.getDirectEntity() : s.getEntity();
        Vec3 dir;
        if (from == null) { dir = e.getLookAngle(); }
        else {
            Vec3 src = from.position().add(0, from.getBbHeight() * 0.5, 0);
            dir = src.subtract(chest);
        }
        // Vertical part is scaled by 0.4 to keep the splash mostly horizontal.
        dir = new Vec3(dir.x, dir.y * 0.4, dir.z);
        // A near-zero vector falls back to +X so normalize never divides by zero.
        dir = dir.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : dir.normalize();
        // Places the splash on the hitbox surface, half the width out from the chest toward the
        // source.
        Vec3 hit = chest.add(dir.scale(e.getBbWidth() * 0.5));
        // Strength 1.0 for refused hits, 0.6 for hits that were only reduced.
        fx(level, 24, e, hit, dir, 26, full ? 1f : 0.6f, 0);
        level.playSound(null, hit.x, hit.y, hit.z, SoundEvents.PLAYER_SPLASH, SoundSource.PLAYERS, 0.8f, 1.4f);
    }

    @Override
    public boolean onBeingDamaged(ManasSkillInstance i, LivingEntity e, DamageSource s, float amount) {
        // Client side and negative mastery let the hit through unchanged.
        if (e.level().isClientSide() || i.getMastery() < 0) return true;
        if (s.is(DamageTypes.DROWN)) return false;
        // Physical hits are refused outright during the liquid state, still with a full splash.
        if (liquid(i, e) && physical(s)) { liquefy(i, e, s, true); return false; }
        return true;
    }

    public boolean onTakenDamage(ManasSkillInstance i, LivingEntity e, DamageSource s, Changeable<Float> amount) {
        if (e.level().isClientSide() || !amount.isPresent() || i.getMastery() < 0) return true;
        // Multiplies by 1 minus bodyPhysicalReduction, clamped at 0: 0.3 leaves 70% of the hit,
        // and 1.2 leaves nothing rather than a negative amount.
        if (physical(s)) { amount.set(amount.get() * (float) Math.max(0, 1.0 - cfg().bodyPhysicalReduction)); liquefy(i, e, s, false); }
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance i, LivingEntity e, int keyNumber, int mode) {
        // Casting runs on the server only; negative mastery or a mode outside 0..3 does nothing.
        if (!(e.level() instanceof ServerLevel level)) return;
        if (i.getMastery() < 0) return;
        switch (mode) {
            case MODE_MIZUBASHIRA -> mizubashira(i, e, level);
            case MODE_PRISON -> prison(i, e, level);
            case MODE_LIQUID -> liquidCast(i, e, level);
            case MODE_OCEAN -> ocean(i, e, level);
            default -> { }
        }
    }

    private void mizubashira(ManasSkillInstance i, LivingEntity e, ServerLevel level) {
        GraceConfig.Ocean c = cfg();
        // begin checks cooldown, then cost; on failure no cooldown starts.
        if (!begin(i, e, MODE_MIZUBASHIRA, c.mizubashiraCost)) return;
        Vec3 at = aimPoint(e, level, c.mizubashiraRange);
        BlockPos support = BlockPos.containing(at);
        // Steps down at most 6 blocks until the block below blocks motion or the world floor is
        // reached. Example: aiming at y 70.5 over solid ground at 66 stops with support at 67.
        for (int k = 0; k < 6 && !level.getBlockState(support.below()).blocksMotion() && support.getY() > level.getMinBuildHeight(); k++) {
            support = support.below();
        }
        // The min keeps the aim height when it is already below the support block.
        Vec3 ground = new Vec3(at.x, Math.min(at.y, support.getY()), at.z);
        int delay = Math.max(1, c.mizubashiraDelay);
        GraceZones.add(new GraceZones.WaterPillar(level, e, i, MODE_MIZUBASHIRA, power(i, e), ground, delay,
                c.mizubashiraCoreRadius, c.mizubashiraDamage, c.mizubashiraSplashRadius, c.mizubashiraSplashDamage,
                c.mizubashiraSplashPush, c.mizubashiraPuddleTicks));
        // The effect starts after the same delay as the pillar and lasts for the delay plus at
        // least 30 ticks.
        fx(level, 20, e, ground, Vec3.ZERO, delay + Math.max(30, c.mizubashiraPuddleTicks),
                (float) c.mizubashiraSplashRadius, delay);
        e.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, ground.x, ground.y, ground.z, SoundEvents.AMBIENT_UNDERWATER_ENTER, SoundSource.PLAYERS, 2.0f, 0.6f);
        finish(i, e, MODE_MIZUBASHIRA, c.mizubashiraCooldown);
    }

    private void prison(ManasSkillInstance i, LivingEntity e, ServerLevel level) {
        GraceConfig.Ocean c = cfg();
        // Cooldown is checked first, but the cost is paid only once a hostile target is found, so
        // a miss costs nothing.
        if (!ready(i, e, MODE_PRISON)) return;
        LivingEntity target = aimTarget(e, c.prisonRange);
        if (target == null) { notify(e, "trnightmare.grace.no_target"); return; }
        if (!pay(e, c.prisonCost)) return;
        int ticks = Math.max(1, c.prisonTicks);
        GraceZones.add(new GraceZones.OceanPrison(level, e, i, MODE_PRISON, power(i, e), target, ticks, c.prisonDamage));
        GraceFxPacket.send(level, 21, target.getId(), target.position(), Vec3.ZERO, ticks,
                (float) (Math.max(target.getBbWidth(), target.getBbHeight()) * 0.5 + 0.6), 0);
        e.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.PLAYER_SPLASH_HIGH_SPEED, SoundSource.PLAYERS, 1.6f, 0.7f);
        finish(i, e, MODE_PRISON, c.prisonCooldown);
    }

    private void liquidCast(ManasSkillInstance i, LivingEntity e, ServerLevel level) {
        GraceConfig.Ocean c = cfg();
        if (!begin(i, e, MODE_LIQUID, c.liquidCost)) return;
        // Stores an absolute end time at least one tick ahead; recasting overwrites it rather than
        // adding to it.
        i.getOrCreateTag().putLong(TAG_LIQUID, level.getGameTime() + Math.max(1, c.liquidTicks));
        i.markDirty();
        fx(level, 22, e, e.position(), Vec3.ZERO, 14, 1f, 0);
        level.playSound(null, e.getX(), e.getY(), e.getZ(), SoundEvents.BUCKET_EMPTY, SoundSource.PLAYERS, 1.4f, 0.6f);
        finish(i, e, MODE_LIQUID, c.liquidCooldown);
    }

    private void ocean(ManasSkillInstance i, LivingEntity e, ServerLevel level) {
        GraceConfig.Ocean c = cfg();
        if (!begin(i, e, MODE_OCEAN, c.oceanCost)) return;
        int ticks = Math.max(1, c.oceanTicks);
        // The zone and its effect are centred on the caster's position taken once at cast time.
        Vec3 at = e.position();
        GraceZones.add(new GraceZones.Boundless(level, e, i, MODE_OCEAN, power(i, e), at, c.oceanRadius, ticks, c.oceanDamage, c.oceanCurrent));
        fx(level, 23, e, at, Vec3.ZERO, ticks, (float) c.oceanRadius, 0);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.PLAYERS, 2.0f, 0.5f);
        // Like the other casts, finish is reached only after a successful cast; it starts the
        // cooldown for this mode alone and adds a mastery point.
        finish(i, e, MODE_OCEAN, c.oceanCooldown);
    }
}
