package com.github.ixrotro.trnightmare.ability.magic.blood;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Base for chanted blood techniques: hold to chant, release after the cast time to pay the blood
 * price and cast.
 */
public abstract class ChantedBloodTechniqueMagic extends AbstractBloodTechniqueMagic {

    /** Set when a press was handled by {@link #onRepress}, so the hold and release do nothing. */
    private static final String TAG_REPRESSED = "BloodTechniqueRepressed";

    protected ChantedBloodTechniqueMagic(String id) {
        super(id);
    }

    /** The health drained to gather the blood. */
    protected abstract float healthCost();

    /** What happens when the chant finishes and the price is paid. */
    protected abstract void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode);

    /**
     * Lets a press be handled instead of starting a chant.
     *
     * @return {@code true} if the press was handled and there is nothing to start
     */
    protected boolean onRepress(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        return false;
    }

    /** Whether the chant may start at all. */
    protected boolean canStart(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true;
    }

    /** What the chant does while it runs. The default is the gathering sound. */
    protected void onChant(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int heldTicks, int castTime) {
        // Plays every 10 ticks. Pitch climbs from 0.5 to 1.0 over the cast, e.g. castTime 40 at
        // tick 40 gives 0.5 + 40/80.
        if (heldTicks % 10 != 0) return;
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.HONEY_BLOCK_STEP, SoundSource.PLAYERS, 0.8f, 0.5f + heldTicks / (float) Math.max(1, castTime * 2));
    }

    /** Whether the caster can chant at all and afford the blood price. */
    private boolean ready(ManasSkillInstance instance, LivingEntity entity, int mode, boolean warn) {
        // Only checks whether the price is affordable. Payment happens on release.
        if (isCastingBlocked(instance, entity) || !canStart(instance, entity, mode)) return false;

        if (!BloodCost.canPay(entity, healthCost())) {
            if (warn) fail(entity, BloodCost.TOO_WEAK);
            return false;
        }
        return true;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // On the client the hold always continues. The server makes every decision.
        if (!(entity.level() instanceof ServerLevel level)) return true;

        if (heldTicks == 0) {
            // onRepress is asked only on the first tick. The flag then turns the rest of the hold,
            // and the release, into no-ops.
            if (onRepress(level, instance, entity, mode)) {
                instance.getOrCreateTag().putBoolean(TAG_REPRESSED, true);
                return false;
            }
            // Cleared on each fresh press so a flag left from an earlier press cannot block this
            // one.
            instance.getOrCreateTag().remove(TAG_REPRESSED);
        }
        if (instance.getOrCreateTag().getBoolean(TAG_REPRESSED)) return false;

        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) return false;

        // refuse the first grab outright so a hold doing nothing does not draw a useless circle
        if (heldTicks == 0 && !ready(instance, entity, mode, true)) return false;

        int castTime = getCastingTime(instance, entity);
        // The visual and sound stop at the cast time. The hold still returns true while waiting
        // for release.
        if (castTime > 0 && heldTicks <= castTime) {
            applyCastingVisual(instance, entity, heldTicks, mode);
            onChant(level, instance, entity, heldTicks, castTime);
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (!(entity.level() instanceof ServerLevel level)) return;

        // the press was handled by onRepress, so there is nothing to cast
        if (instance.getOrCreateTag().getBoolean(TAG_REPRESSED)) {
            // Cleared on release so the next press starts fresh.
            instance.getOrCreateTag().remove(TAG_REPRESSED);
            return;
        }

        // The cooldown is checked again because it may have been set elsewhere during the hold.
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) return;

        // released early, so not enough chanting ever happened
        if (heldTicks < getCastingTime(instance, entity)) return;
        // can no longer start or afford the cast
        if (!ready(instance, entity, mode, false)) return;
        // Readiness and energy are checked again on release because health or energy may have
        // changed during the chant.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

        // the blood price is only paid now, on release
        if (!BloodCost.pay(entity, healthCost())) return;

        // Cast only after payment succeeded. Mastery is added only after the cast.
        cast(level, instance, entity, mode);
        instance.addMasteryPoint(entity);
    }
}
