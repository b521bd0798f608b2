package com.github.ixrotro.trnightmare.ability.magic.water.poison;

import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmarePoisonMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.PoisonMagicFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Hearing Magic (Water affinity) — a toggled listening sense.
 *
 * <p>While on, the caster keeps listening every tick (see {@link #tickEveryTick}); once a second
 * the upkeep is paid, the scales overlay around the caster is refreshed, and listening time is
 * counted towards mastery. Toggling off stops listening and hides the scales.
 */
public class HearingMagic extends AbstractPoisonMagic implements EveryTickSkill {
    /**
     * NBT key for the total seconds spent listening. Renaming it resets saved counts and shifts
     * mastery timing.
     */
    private static final String TAG_HEARD = "HearingMagicSeconds";
    // Ticks the client keeps the scales overlay; refreshed once a second while toggled on.
    private static final int SCALE_LEASE = 30;

    public HearingMagic() {
        super("hearing_magic");
    }

    private static NightmarePoisonMagicConfig.HearingMagic cfg() {
        return config().HearingMagic;
    }

    /** Sends the scales overlay around the listener for the given number of ticks. */
    private static void scales(LivingEntity entity, int lease) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        // The 30-tick lease outlasts the 20-tick refresh, so the overlay stays up between
        // refreshes.
        Vec3 at = entity.position();
        PoisonMagic.fx(level, at, new PoisonMagicFxPacket(12,
                entity.getId(), -1, at, at, lease, 0, 0));
    }

    public int getDefaultCastTime() {
        return 0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Upkeep is spent each second while toggled on ({@link #tickEveryTick}), not at toggle.
        return 0;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // This magic works only by toggling; holding it does nothing.
        return false;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level() instanceof ServerLevel level) {
            // A ring at the head, sized by the configured radius (capped at 6).
            Vec3 head = entity.getEyePosition();
            PoisonMagic.fx(level, head, new PoisonMagicFxPacket(11, entity.getId(),
                    -1, head, head, 24, (float) Math.min(6, cfg().radius), entity.getRandom().nextLong()));
        }
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.0F, 0.6F);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.SCULK_CLICKING, SoundSource.PLAYERS, 0.8F, 1.2F);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Listening stops before the overlay is taken down, so both end together.
        PoisonMagic.stopListening(entity);
        // A zero lease takes the scales overlay down.
        scales(entity, 0);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.SCULK_CLICKING_STOP, SoundSource.PLAYERS, 0.8F, 0.8F);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Listening is keyed by entity, not skill — stop it here or it outlives the skill.
        PoisonMagic.stopListening(entity);
        super.onForgetSkill(instance, entity);
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        // Upkeep, listening and mastery are all server-side.
        if (entity.level().isClientSide()) {
            return;
        }
        if (!instance.isToggled()) {
            return;
        }
        // Listening runs every tick while toggled on, not only on the once-a-second ticks.
        PoisonMagic.listen(entity);
        // The one-second beat follows the entity's tickCount, not the toggle time, so the first
        // payment can come in under a second.
        if (entity.tickCount % 20 != 0) {
            return;
        }

        NightmarePoisonMagicConfig.HearingMagic cfg = cfg();
        // A magiculePerSecond of 0 or less means no upkeep. When energy runs out, the magic is
        // untoggled and onToggleOff runs so that listening and the scales both stop.
        if (cfg.magiculePerSecond > 0 && EnergyHelper.isOutOfEnergy(entity, 0.0, cfg.magiculePerSecond)) {
            instance.setToggled(false);
            instance.onToggleOff(entity);
            instance.markDirty();
            return;
        }

        // Once a second: refresh the scales overlay and count listening time towards mastery.
        scales(entity, SCALE_LEASE);

        CompoundTag tag = instance.getOrCreateTag();
        tag.putInt(TAG_HEARD, tag.getInt(TAG_HEARD) + 1);
        // A masteryIntervalSeconds of 0 or less disables mastery gain. For example, an interval of
        // 30 gives a point at 30, 60 and 90 seconds.
        if (cfg.masteryIntervalSeconds > 0 && tag.getInt(TAG_HEARD) % cfg.masteryIntervalSeconds == 0) {
            instance.addMasteryPoint(entity);
            instance.markDirty();
        }
    }
}
