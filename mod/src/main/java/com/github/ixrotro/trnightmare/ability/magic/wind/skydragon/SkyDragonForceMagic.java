/*
 * Runs a toggled wind-dragon state whose cost is paid once when it is switched on and then over
 * time. onToggleOn checks the activation cost, then tracks the performer, applies slow falling and
 * plays a gust with sounds. While toggled, tickEveryTick refreshes slow falling every 10 ticks and
 * drains once per 20 ticks, and onTick does the same work for non-player entities in 5-second
 * steps. Both paths use drain, which switches the toggle off when energy runs short, and awakeFor,
 * which keeps a running second count in the instance tag and grants mastery at each interval
 * boundary.
 */
package com.github.ixrotro.trnightmare.ability.magic.wind.skydragon;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSkyDragonMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Toggled dragon force. While active the wearer slow-falls (if configured), magicules drain every
 * second, and mastery is awarded each
 * {@link NightmareSkyDragonMagicConfig.DragonForce#masteryIntervalSeconds} of awake time.
 */
public class SkyDragonForceMagic extends AbstractSkyDragonMagic implements EveryTickSkill {

    /**
     * Instance-tag key holding the total awake seconds; getInt reads a missing key as 0, so
     * counting starts from zero.
     */
    private static final String TAG_AWAKE = "SkyDragonForceSeconds";

    public SkyDragonForceMagic() {
        super("sky_dragon_force");
    }

    private static NightmareSkyDragonMagicConfig.DragonForce cfg() {
        return config().DragonForce;
    }

    public int getDefaultCastTime() { return 0; }
    /**
     * Zero because energy is taken through activationCost on toggle-on and the timed drain
     * instead.
     */
    @Override public double getMagiculeCost(LivingEntity performer, ManasSkillInstance instance, int mode) { return 0; }
    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity performer) { return true; }
    @Override public boolean onHeld(ManasSkillInstance instance, LivingEntity performer, int heldTicks, int mode) { return false; }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity performer) {
        // Only the server side applies cost, effects and sounds.
        if (!(performer.level() instanceof ServerLevel level)) return;
        double activation = cfg().activationCost;
        // A zero or negative activationCost skips the energy check; when energy is short, the
        // toggle is reverted and the instance flagged as changed before fail runs.
        if (activation > 0 && EnergyHelper.isOutOfEnergy(performer, 0, activation)) {
            instance.setToggled(false);
            instance.markDirty();
            fail(performer);
            return;
        }
        DragonSlayerKit.track(performer);
        glide(performer);
        // The gust origin is half the bounding-box height above the feet, at mid-body.
        Vec3 at = performer.position().add(0, performer.getBbHeight() * 0.5, 0);
        SkyDragonMagic.gust(level, at, 2.6F, performer.getRandom().nextLong());
        // Dragon + wind activation cues.
        level.playSound(null, performer.getX(), performer.getY(), performer.getZ(),
                SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 1.2F, 1.8F);
        level.playSound(null, performer.getX(), performer.getY(), performer.getZ(),
                SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, 1.4F, 0.8F);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity performer) {
        performer.level().playSound(null, performer.getX(), performer.getY(), performer.getZ(),
                SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.0F, 1.6F);
    }

    private static void glide(LivingEntity performer) {
        if (cfg().slowFalling) {
            // Gives 30 ticks of slow falling; tickEveryTick refreshes it every 10 ticks, so it
            // stays on with a 20-tick margin while toggled.
            performer.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 30, 0, true, false, true));
        }
    }

    /** Drains magiculePerSecond × {@code seconds}; toggles off and returns false when out of energy. */
    private static boolean drain(ManasSkillInstance instance, LivingEntity performer, double seconds) {
        // Example: magiculePerSecond 4 over 5 seconds gives cost 20; a zero cost skips the check
        // and always succeeds.
        double cost = cfg().magiculePerSecond * seconds;
        if (cost > 0 && EnergyHelper.isOutOfEnergy(performer, 0, cost)) {
            instance.setToggled(false);
            // Runs the off-hook so the deactivation sound plays when energy runs out.
            instance.onToggleOff(performer);
            instance.markDirty();
            return false;
        }
        return true;
    }

    /** Accumulate awake seconds and award mastery when crossing an interval boundary. */
    private static void awakeFor(ManasSkillInstance instance, LivingEntity performer, int seconds) {
        int interval = cfg().masteryIntervalSeconds;
        // A zero or negative interval disables mastery and leaves the counter untouched.
        if (interval <= 0) return;
        CompoundTag tag = instance.getOrCreateTag();
        int before = tag.getInt(TAG_AWAKE);
        int after = before + seconds;
        tag.putInt(TAG_AWAKE, after);
        // Integer division finds the boundary: interval 60, before 58, after 63 gives 1 > 0, so
        // one point; each call awards at most one point even if a step crosses several boundaries.
        if (after / interval > before / interval) {
            instance.addMasteryPoint(performer);
            instance.markDirty();
        }
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity performer) {
        if (performer.level().isClientSide()) return;
        if (!instance.isToggled()) return;
        DragonSlayerKit.track(performer);
        if (performer.tickCount % 10 == 0) glide(performer);   // refresh the glide
        // Every 20 ticks one second is drained, and awake time counts only when that drain
        // succeeded.
        if (performer.tickCount % 20 == 0 && drain(instance, performer, 1)) awakeFor(instance, performer, 1);
    }

    // Non-player cadence: per-call 5-second drain + awake tracking.
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Players are skipped here; tickEveryTick handles them.
        if (entity.level().isClientSide() || entity instanceof ServerPlayer || !instance.isToggled()) return;
        if (!drain(instance, entity, 5)) return;
        DragonSlayerKit.track(entity);
        if (cfg().slowFalling) {
            // 120 ticks outlasts the 5-second step by one second.
            entity.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 120, 0, true, false, true));
        }
        awakeFor(instance, entity, 5);
    }
}
