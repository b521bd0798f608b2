package com.github.ixrotro.trnightmare.ability.magic.truedragon.scorch;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrueDragonGrief;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTrueDragonMagicConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Burning Breath — a channelled flame stream from the caster's mouth.
 *
 * <p>The stream starts at {@code eyePosition + look * MOUTH_OFFSET}, slightly lowered,
 * and runs until the first solid block or the configured range. Targets near the beam
 * take fire and heat damage and are set alight; the blocks along it are seared.
 */
public class BurningBreathMagic extends ScorchMagic {

    public int getDefaultCastTime() {
        // Channel-to-fire.
        return 0;
    }

    public static NightmareTrueDragonMagicConfig.BurningBreath cfg() {
        return NightmareTrueDragonMagicConfig.get().Scorch.BurningBreath;
    }

    @Override
    public double getMagiculeCost(LivingEntity caster, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    public static final double MOUTH_OFFSET = 0.6;

    // -----------------------------------------------------------------------------
    // Geometry
    // -----------------------------------------------------------------------------

    /** Ray origin, just in front of and below the eyes. */
    public static Vec3 mouth(LivingEntity caster, Vec3 look) {
        // The origin is 0.6 blocks ahead along the look direction and 0.15 below eye height.
        return caster.getEyePosition().add(look.scale(MOUTH_OFFSET)).add(0, -0.15, 0);
    }

    /** Stops at the first solid block. */
    public static BlockHitResult trace(LivingEntity caster, Vec3 origin, Vec3 look) {
        // Fluids are ignored, so the stream passes through water and lava. The caster is the
        // collision context.
        return caster.level().clip(new ClipContext(origin, origin.add(look.scale(cfg().range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
    }

    // -----------------------------------------------------------------------------
    // Stream
    // -----------------------------------------------------------------------------

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity caster, int heldTicks, int castingMode) {
        if (!(caster.level() instanceof ServerLevel level)) return true;
        if (isCastingBlocked(instance, caster)) return false;

        NightmareTrueDragonMagicConfig.BurningBreath c = cfg();

        // Per-second magicule cost; creative players channel for free.
        boolean creative = caster instanceof Player p && p.isCreative();
        // Checked on tick 0 and every 20 ticks after that, using the caller's heldTicks.
        if (heldTicks % 20 == 0 && !creative
                && EnergyHelper.isOutOfEnergy(caster, 0, c.magiculeCost)) {
            if (caster instanceof Player p) {
                p.displayClientMessage(Component.translatable("trnightmare.skill.burning_breath.exhausted")
                        .withStyle(ChatFormatting.RED), true);
            }
            caster.removeEffect(NightmareMobEffects.BURNING_BREATH);
            return false;
        }

        // The heldTicks > 0 check keeps the first tick from granting mastery.
        if (heldTicks > 0 && heldTicks % c.masteryIntervalTicks == 0) {
            instance.addMasteryPoint(caster);
        }

        // Short-lived effect, kept refreshed while channelling.
        MobEffectInstance have = caster.getEffect(NightmareMobEffects.BURNING_BREATH);
        // The effect lasts 5 ticks and is refreshed when fewer than 3 remain, so it lapses within
        // a few ticks of stopping.
        if (have == null || have.getDuration() < 3) {
            caster.addEffect(new MobEffectInstance(NightmareMobEffects.BURNING_BREATH,
                    5, 0, true, false, false));
        }

        // Damage and searing run only every hitInterval ticks; on other ticks only the sound may
        // play.
        if (heldTicks % c.hitInterval != 0) {
            if (heldTicks % 8 == 0) {
                level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                        SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.0f, 0.6f + level.random.nextFloat() * 0.2f);
            }
            return true;
        }

        // Normalised so that the dot product below gives a distance in blocks.
        Vec3 look = caster.getLookAngle().normalize();
        Vec3 origin = mouth(caster, look);
        BlockHitResult block = trace(caster, origin, look);
        Vec3 end = block.getType() == HitResult.Type.MISS ? origin.add(look.scale(c.range)) : block.getLocation();
        double length = origin.distanceTo(end);
        // Example: hitInterval 5 gives a scale of 0.25, so firePerSecond 40 deals 10 per hit at
        // four hits a second.
        float scale = c.hitInterval / 20f; // the configured numbers are per second held

        // Targets within hitRadius of the beam take fire damage, then heat damage if
        // still alive, and are set alight.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(origin, end).inflate(c.hitRadius + 1.0), t -> valid(caster, t))) {
            Vec3 center = target.getBoundingBox().getCenter();
            double along = center.subtract(origin).dot(look);
            // Targets behind the mouth are skipped. Beyond the end, a margin of the target's width
            // still counts.
            if (along < 0 || along > length + target.getBbWidth()) continue;
            Vec3 axis = origin.add(look.scale(along));
            // Measures perpendicular distance from the beam axis, allowing for half the target's
            // width.
            if (axis.distanceTo(center) > c.hitRadius + target.getBbWidth() * 0.5) continue;

            // The beam hits repeatedly, so invulnerability frames are cleared before each hit.
            target.invulnerableTime = 0;
            target.hurt(scorchSource(caster, TensuraDamageTypes.FIRE_ELEMENTAL, instance, castingMode),
                    c.firePerSecond * scale);
            if (target.isAlive()) {
                target.invulnerableTime = 0;
                target.hurt(scorchSource(caster, TensuraDamageTypes.HEAT_WAVE, instance, castingMode),
                        c.heatPerSecond * scale);
            }
            // Ignites the target even if neither hit landed.
            target.igniteForSeconds(c.igniteSeconds);
        }

        // The beam sears the blocks along it, when the grief gate allows it.
        if (TrueDragonGrief.allowed(level)) {
            // Melt 0 and no flag: the beam only sears blocks within 0.9 of its line.
            TrueDragonGrief.job(level, caster, instance,
                    (ctx, pos, state, p) -> sear(ctx, pos, state, p, 0, false))
                    .capsule(origin, end, 0.9).submit();
            // Only a block hit melts the end point; running out of range does not.
            if (block.getType() == HitResult.Type.BLOCK) {
                // The impact point melts harder, in a small sphere.
                TrueDragonGrief.job(level, caster, instance,
                        (ctx, pos, state, p) -> sear(ctx, pos, state, p,
                                0.35 + 0.5 * p, p > 0.5f))
                        .sphere(block.getLocation(), 1.7).submit();
            }
        }

        if (heldTicks % 8 == 0) {
            level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                    SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.0f, 0.6f + level.random.nextFloat() * 0.2f);
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity caster,
                          int heldTicks, int keyNumber, int mode) {
        if (caster.level().isClientSide()) return;
        caster.removeEffect(NightmareMobEffects.BURNING_BREATH);
    }
}
