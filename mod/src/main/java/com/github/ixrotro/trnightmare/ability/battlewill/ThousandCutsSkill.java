/*
 * Runs a hold-driven flurry tracked by four tag keys. A press arms it, and each server held tick
 * refreshes the last-held time. Every slashInterval-th tick either slashes or finishes. finish
 * runs once per press, guarded by DONE. It grants mastery and cooldown when at least one slash was
 * made and may fire a CleaveSlashEntity wave. Release calls finish and clears ACTIVE.
 * tickEveryTick clears ACTIVE if more than 10 ticks pass without a held tick, and that path skips
 * finish, so it gives no wave, cooldown or mastery.
 */
package com.github.ixrotro.trnightmare.ability.battlewill;

import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.config.ability.battlewill.NightmareBattlewillArtsConfig;
import com.github.ixrotro.trnightmare.entity.beam.CleaveSlashEntity;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * "Thousand Cuts": hold to start a flurry of fast aura slashes in a frontal arc,
 * release (or reach the slash limit) to finish with a wide slash wave once enough
 * slashes have been made.
 * <p>
 * Slashes are driven from onHeld; {@link EveryTickSkill} auto-stops the flurry if
 * the release is lost.
 */
public class ThousandCutsSkill extends Battlewill implements EveryTickSkill {

    /**
     * True from a successful press until release or the every-tick timeout.
     */
    private static final String TAG_ACTIVE = "ThousandActive";
    /**
     * Slashes made since the last press.
     */
    private static final String TAG_COUNT = "ThousandCount";
    /**
     * Set once finish or the timeout has ended this flurry, so no further slashes or second finish
     * happen.
     */
    private static final String TAG_DONE = "ThousandDone";
    /**
     * Game time of the latest server-side onHeld, read by tickEveryTick.
     */
    private static final String TAG_LAST_HELD = "ThousandLastHeld";

    private static NightmareBattlewillArtsConfig.ThousandCuts cfg() {
        return ArtSupport.cfg().ThousandCuts;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ArtSupport.icon("thousand_cuts");
    }

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Shows the per-slash cost; the energy check in onHeld passes auraCostPerSlash directly.
        return instance.getMastery() < 0.0 ? cfg().learningAuraCost : cfg().auraCostPerSlash;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0;
    }

    // ------------------------------------------------------------------------
    // Hold / release
    // ------------------------------------------------------------------------

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        // When on cooldown nothing is armed, so onHeld and onRelease see ACTIVE as last left.
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) return;

        CompoundTag tag = instance.getOrCreateTag();
        tag.putBoolean(TAG_ACTIVE, true);
        tag.putBoolean(TAG_DONE, false);
        tag.putInt(TAG_COUNT, 0);
        // Seeding the time keeps tickEveryTick from stopping the flurry before the first held tick
        // arrives.
        tag.putLong(TAG_LAST_HELD, entity.level().getGameTime());
        ArtSupport.playClip(entity, "thousand_cuts_loop");
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) return true;
        CompoundTag tag = instance.getOrCreateTag();
        // An inactive flurry returns false; a finished but still active one returns true without
        // slashing until release.
        if (!tag.getBoolean(TAG_ACTIVE) || tag.getBoolean(TAG_DONE)) return tag.getBoolean(TAG_ACTIVE);
        tag.putLong(TAG_LAST_HELD, entity.level().getGameTime());

        NightmareBattlewillArtsConfig.ThousandCuts c = cfg();
        // With slashInterval 3, slashes fall on heldTicks 0, 3, 6 and so on; Math.max turns zero
        // or negative intervals into every tick.
        if (heldTicks % Math.max(1, c.slashInterval) != 0) return true;

        int count = tag.getInt(TAG_COUNT);
        // Guards the case where the count is already at the limit, for example maxSlashes 0,
        // finishing with the wave without slashing.
        if (count >= c.maxSlashes) {
            finish(instance, entity, mode, true);
            return true;
        }
        // Running out of aura ends the flurry without the finisher wave.
        if (EnergyHelper.isOutOfEnergy(entity, c.auraCostPerSlash, 0.0)) {
            finish(instance, entity, mode, false);
            return true;
        }
        slash(instance, entity, mode, count);
        tag.putInt(TAG_COUNT, count + 1);
        // Finishes right after the last allowed slash: with maxSlashes 20, the slash made at count
        // 19 triggers it.
        if (count + 1 >= c.maxSlashes) finish(instance, entity, mode, true);
        return true;
    }

    private void slash(ManasSkillInstance instance, LivingEntity entity, int mode, int count) {
        NightmareBattlewillArtsConfig.ThousandCuts c = cfg();
        Vec3 look = entity.getLookAngle().multiply(1.0, 0.0, 1.0);
        // Uses the horizontal look. When looking straight up or down, it falls back to the
        // direction from yaw alone.
        look = look.lengthSqr() < 1.0e-4 ? Vec3.directionFromRotation(0.0f, entity.getYRot()) : look.normalize();
        // Cosine threshold for the arc test: arcHalfAngle 60 gives 0.5, accepting targets up to
        // 60° either side of the look.
        double cos = Math.cos(Math.toRadians(c.arcHalfAngle));
        Vec3 eye = entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0);
        float damage = (float) (c.slashDamage + c.slashAttackMultiplier * ArtSupport.attack(entity));

        // Broad search box inflated by arcRange + 1, then filtered precisely below.
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class,
                entity.getBoundingBox().inflate(c.arcRange + 1.0),
                e -> ArtSupport.validTarget(entity, e))) {
            Vec3 to = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0).subtract(eye);
            // Reach grows by half the target's width so wide targets are hit at their edge. It is
            // compared squared to avoid a square root.
            double reach = c.arcRange + target.getBbWidth() * 0.5;
            if (to.lengthSqr() > reach * reach) continue;
            Vec3 flat = to.multiply(1.0, 0.0, 1.0);
            // Targets within 0.5 blocks horizontally (0.25 squared) skip the angle test, so
            // overlapping ones are always hit.
            if (flat.lengthSqr() > 0.25 && flat.normalize().dot(look) < cos) continue;
            target.invulnerableTime = 0;
            target.hurt(createSource(instance, entity, TensuraDamageTypes.AURA_SLASH, mode), damage);
        }

        // The sign alternates with slash parity, as do the swinging hands below.
        ArtSupport.fx(entity, 3, eye, look, (count & 1) == 0 ? 1.0f : -1.0f);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.6f,
                1.4f + entity.getRandom().nextFloat() * 0.4f);
        entity.swing((count & 1) == 0 ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, true);
    }

    private void finish(ManasSkillInstance instance, LivingEntity entity, int mode, boolean wave) {
        CompoundTag tag = instance.getOrCreateTag();
        // Makes finish safe to call again from onHeld and onRelease in the same flurry.
        if (tag.getBoolean(TAG_DONE)) return;
        tag.putBoolean(TAG_DONE, true);

        NightmareBattlewillArtsConfig.ThousandCuts c = cfg();
        int count = tag.getInt(TAG_COUNT);
        ArtSupport.stopClip(entity, "thousand_cuts_loop");
        // A flurry with zero slashes gives no mastery and no cooldown.
        if (count > 0) {
            instance.addMasteryPoint(entity);
            instance.setCoolDown(c.cooldownSeconds, mode);
            instance.markDirty();
        }

        // The wave needs all three: a finish that asks for it, at least minSlashesForFinisher
        // slashes, and enough aura for finisherAuraCost.
        if (!wave || count < c.minSlashesForFinisher
                || EnergyHelper.isOutOfEnergy(entity, c.finisherAuraCost, 0.0)) return;

        Vec3 look = entity.getLookAngle().normalize();
        float damage = (float) (c.finisherDamage + c.finisherAttackMultiplier * ArtSupport.attack(entity));
        // Starts one block ahead of the eyes along the look, 0.4 lower.
        Vec3 start = entity.getEyePosition().add(look).add(0.0, -0.4, 0.0);
        CleaveSlashEntity.fire(entity.level(), entity, start, look,
                (float) c.finisherWidth, 2.0, (float) c.finisherSpeed, c.finisherRange, damage,
                () -> createSource(instance, entity, TensuraDamageTypes.AURA_SLASH, mode));
        ArtSupport.playClip(entity, "thousand_cuts_finisher");
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.5f, 0.5f);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.TRIDENT_RIPTIDE_2.value(), SoundSource.PLAYERS, 1.0f, 1.2f);
        entity.swing(InteractionHand.MAIN_HAND, true);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        CompoundTag tag = instance.getOrCreateTag();
        // An unarmed flurry, such as one pressed while on cooldown, ignores release.
        if (!tag.getBoolean(TAG_ACTIVE)) return;
        finish(instance, entity, mode, true);
        // ACTIVE is cleared after finish, so tickEveryTick no longer tracks this flurry.
        tag.putBoolean(TAG_ACTIVE, false);
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // Runs every tick, but only acts while a flurry is armed.
        if (!tag.getBoolean(TAG_ACTIVE)) return;
        // Safety: if the key release packet is lost, auto-stop within half a second.
        if (entity.level().getGameTime() - tag.getLong(TAG_LAST_HELD) > 10) {
            // The timeout marks the flurry done and stops the loop clip, but does not call finish.
            tag.putBoolean(TAG_ACTIVE, false);
            if (!tag.getBoolean(TAG_DONE)) {
                tag.putBoolean(TAG_DONE, true);
                ArtSupport.stopClip(entity, "thousand_cuts_loop");
            }
        }
    }
}
