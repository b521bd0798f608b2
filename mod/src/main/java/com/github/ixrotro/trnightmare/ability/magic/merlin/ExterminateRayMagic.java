/*
 * Channelled beam spell whose state lives in the skill instance tag, shared between press, hold
 * and release. onPressed pays the base cost and stores an active flag plus the start game time.
 * While held, each server tick measures held time from that start, drains magicules every second,
 * scales damage and glow with hold time, and fires a beam from the caster's hand and, if one
 * exists, from the caster's projection. Release, running out of magicules or passing the hold
 * limit call stop, which clears the flag and applies cooldown through finish. echo fires a single
 * stronger burst instead.
 */
package com.github.ixrotro.trnightmare.ability.magic.merlin;

import com.github.ixrotro.trnightmare.ability.magic.fire.NapalmBurstMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.MerlinMagicConfig;
import com.github.ixrotro.trnightmare.entity.merlin.MerlinProjectionEntity;
import com.github.ixrotro.trnightmare.network.play2client.MerlinFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class ExterminateRayMagic extends AbstractMerlinMagic {
    /**
     * Effect lifetime for the echo burst; held beams use 4, and beam uses that 4 to tell the two
     * apart.
     */
    public static final int BURST_LIFE = 14;
    private static final String TAG_ACTIVE = "RayActive";
    private static final String TAG_START = "RayStart";

    @Override protected double baseCost() { return cfg().rayMagiculeCost; }
    @Override protected int cooldownSeconds() { return cfg().rayCooldown; }
    @Override protected double castRange() { return cfg().rayRange; }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        CompoundTag tag = instance.getOrCreateTag();
        // Cleared first so a failed begin leaves no stale active flag from an earlier cast, and
        // onHeld then returns false.
        tag.putBoolean(TAG_ACTIVE, false);
        if (!begin(instance, entity, mode, baseCost())) return;
        tag.putBoolean(TAG_ACTIVE, true);
        // Hold time is measured from this game time, not from the heldTicks argument.
        tag.putLong(TAG_START, entity.level().getGameTime());
        ServerLevel level = (ServerLevel) entity.level();
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.4F, 2.0F);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.2F, 1.8F);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // On the client the hold simply continues; all work happens on the server.
        if (!(entity.level() instanceof ServerLevel level)) return true;
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.getBoolean(TAG_ACTIVE)) return false;
        MerlinMagicConfig cfg = cfg();
        int held = (int) (level.getGameTime() - tag.getLong(TAG_START));
        // Passing the hold limit stops the beam and starts its cooldown.
        if (held > cfg.rayMaxHoldTicks) { stop(instance, entity, mode); return false; }
        // Drains once per 20 ticks from held 20 onward (held 0 is covered by the base cost); a
        // failed payment ends the beam.
        if (held > 0 && held % 20 == 0 && !MerlinMagicHelper.pay(entity, instance, cfg.rayDrainPerSecond)) {
            stop(instance, entity, mode);
            return false;
        }
        // With 0.5 growth per second and held 60, growth is 1 + 0.5 * 3 = 2.5, capped at
        // rayMaxGrowth.
        float growth = (float) Math.min(cfg.rayMaxGrowth, 1.0D + cfg.rayGrowthPerSecond * held / 20.0D);
        // Maps growth onto 0..1: max 3 and growth 2 give 0.5; a max of 1 or less pins glow at 1 to
        // avoid dividing by zero or a negative.
        float glow = cfg.rayMaxGrowth <= 1.0D ? 1.0F : (float) ((growth - 1.0D) / (cfg.rayMaxGrowth - 1.0D));
        // Damage lands only on ticks that are multiples of the interval, and max(1) keeps the
        // modulo off zero; other ticks still draw the beam.
        boolean strike = held % Math.max(1, cfg.rayHitIntervalTicks) == 0;

        // Used only for its aim point, which the projection's beam targets.
        MerlinCast cast = MerlinCast.of(entity, cfg.rayRange, 1.0F, false);
        Vec3 dir = entity.getLookAngle();
        beam(instance, entity, entity, NapalmBurstMagic.hand(entity, 1.0F), dir, cfg.rayDamage * growth, strike, glow, 4);

        // The projection turns to the caster's aim point and fires from its own hand at reduced
        // glow, with damage scaled by projectionPower.
        MerlinProjectionEntity projection = MerlinProjectionEntity.of(entity);
        if (projection != null && projection.isAlive()) {
            projection.faceToward(cast.aim());
            Vec3 from = NapalmBurstMagic.hand(projection, 1.0F);
            Vec3 pdir = cast.aim().subtract(from);
            // Skips the beam when the aim point sits almost on the projection's hand, where
            // normalizing would be meaningless.
            if (pdir.lengthSqr() > 1.0E-4D)
                beam(instance, entity, projection, from, pdir.normalize(),
                        (float) (cfg.rayDamage * growth * cfg.projectionPower), strike, glow * 0.7F, 4);
        }
        if (held % 10 == 0) {
            entity.swing(InteractionHand.MAIN_HAND, true);
            // Pitch rises with glow, from 1.4 at glow 0 to 2.0 at glow 1.
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 1.6F, 1.4F + glow * 0.6F);
        }
        // One mastery point per 40 held ticks, on top of the one finish adds.
        if (held > 0 && held % 40 == 0) instance.addMasteryPoint(entity);
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // Only stops an active beam, so a beam already ended by the hold limit or the drain does
        // not get finish and cooldown twice.
        if (entity.level() instanceof ServerLevel && instance.getOrCreateTag().getBoolean(TAG_ACTIVE)) stop(instance, entity, mode);
    }

    private void stop(ManasSkillInstance instance, LivingEntity entity, int mode) {
        instance.getOrCreateTag().putBoolean(TAG_ACTIVE, false);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.0F, 1.8F);
        finish(instance, entity, mode, cooldownSeconds());
    }

    @Override
    public void echo(ManasSkillInstance instance, MerlinCast cast) {
        // rayDamage 4, 5 burst hits and power 0.5 give a single strike of 10.
        float dmg = cfg().rayDamage * cfg().rayBurstHits * cast.power();
        beam(instance, cast.caster(), cast.body(), cast.origin(), cast.direction(), dmg, true, 1.0F, BURST_LIFE);
        cast.body().level().playSound(null, cast.body().getX(), cast.body().getY(), cast.body().getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.6F, 2.0F);
    }

    /**
     * Traces the end point with beamEnd, damages every line target within rayRadius through
     * hurtPure when strike is set, and sends effect packet type 3 whose flag is 0 for held beams
     * and 1 for bursts.
     */
    private void beam(ManasSkillInstance instance, LivingEntity caster, LivingEntity body, Vec3 from, Vec3 dir, float damage, boolean strike, float glow, int life) {
        ServerLevel level = (ServerLevel) body.level();
        MerlinMagicConfig cfg = cfg();
        Vec3 to = MerlinMagicHelper.beamEnd(level, body, from, dir, cfg.rayRange);
        if (strike) for (LivingEntity victim : MerlinMagicHelper.lineTargets(level, caster, from, to, cfg.rayRadius))
            MerlinMagicHelper.hurtPure(this, instance, caster, victim, damage);
        // held beams (life 4) only send effects every other tick
        if (life != 4 || level.getGameTime() % 2L == 0L)
            MerlinMagicHelper.fx(level, from, new MerlinFxPacket(3, body.getId(),
                    from, to, life, glow, life == 4 ? 0 : 1, level.getRandom().nextLong()));
    }
}
