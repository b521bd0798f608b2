package com.github.ixrotro.trnightmare.ability.magic.shadow;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Shared {@code onHeld}/{@code onRelease} scaffold for the chanted shadow skills. Each subclass
 * supplies its cast time, cost, circle size, and what happens on release.
 */
public abstract class ChantedShadowMagic extends AbstractShadowMagic {
    protected ChantedShadowMagic(String id) {
        super(id);
    }

    /**
     * The default size. Subclasses override it per skill.
     */
    protected float circleSize() {
        return 2f;
    }

    /**
     * Runs on release, after the cooldown, block and meld checks and before the energy check.
     * Returning false ends the release with no cast, no cooldown and no mastery, so overrides call
     * fail() themselves.
     */
    protected boolean canCast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int mode) {
        return true;
    }

    /** Performs the skill's effect on release. */
    protected abstract void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int mode);

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity caster, int remainingCasting, int mode) {
        // On the client the hold is kept alive. All gating happens on the server.
        if (!(caster.level() instanceof ServerLevel level)) return true;
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(caster, mode)) return false;

        // The block and meld checks run only when the count is 0, the first held tick.
        if (remainingCasting == 0) {
            if (isCastingBlocked(instance, caster))
                return false;
            if (ShadowMagic.melded(caster)) { // melded can't cast, until it drops out of Shadow Meld
                fail(caster, "trnightmare.magic.shadow_meld.melded");
                return false;
            }
        }

        int castingTime = getCastingTime(instance, caster);
        // The circle and cues play only while the count is within the cast time. A cast time of 0
        // shows nothing.
        if (castingTime > 0 && remainingCasting <= castingTime) {
            chantCircle(instance, caster, mode, circleSize()); // the tensura chant circle
            applyCastingVisual(instance, caster, remainingCasting, mode);
            // gathering cues: a low tensura cast "attention" on the moment the casting-time ends (the skill is ready)
            // and a quiet little mechanism tick as the charge builds (so you can tell it's going, not just dead air)
            if (remainingCasting == castingTime) {
                level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                        TensuraSoundEvents.CAST_DARK.get(), TensuraSkill.ABILITY_SOUND, 1f, 0.7f);
            } else if (remainingCasting % 8 == 0) {
                // Pitch climbs with the count. With castingTime 40, count 8 gives 0.4 + 8/80 = 0.5
                // and count 32 gives 0.8.
                float building = 0.4f + (float) remainingCasting / Math.max(1, castingTime * 2);
                level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                        SoundEvents.SCULK_CLICKING, SoundSource.PLAYERS, 0.8f, building);
            }
        }
        return true; // keep the charge going
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity caster, int remainingCasting, int keyNumber, int mode) {
        // the cast itself is server-only
        if (!(caster.level() instanceof ServerLevel level)) return;
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(caster, mode)) return;
        // Letting go before the cast time is reached does nothing, with no message and no
        // cooldown.
        if (remainingCasting < getCastingTime(instance, caster)) return;
        if (isCastingBlocked(instance, caster)) return;
        if (ShadowMagic.melded(caster)) return; // melded casters can't cast
        // Subclass checks run after the shared ones, so their fail messages only show when the
        // cast was otherwise allowed.
        if (!canCast(level, instance, caster, mode)) return;
        if (EnergyHelper.isOutOfEnergy(caster, instance, mode)) return;

        cast(level, instance, caster, mode);
        // Mastery is added on every release that reaches cast, even when the subclass's cast then
        // starts no cooldown.
        instance.addMasteryPoint(caster);
    }
}
