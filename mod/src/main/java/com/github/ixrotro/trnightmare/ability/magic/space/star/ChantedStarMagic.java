package com.github.ixrotro.trnightmare.ability.magic.space.star;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * The shared chant-then-fire pattern for the single-cast Star magics (Black Star, Falling Heaven,
 * Seven-Star Judgement, Starfall Rush, Starlight Blessing): hold to chant under the stellar circle,
 * release to fire — but only while not already on cooldown and not silenced. Subclasses supply the
 * payload ({@link #cast}), the circle size, the chant sound, and an optional extra start gate.
 */
public abstract class ChantedStarMagic extends AbstractStarMagic {

    protected ChantedStarMagic(String id) {
        super(id);
    }

    /** Stellar-circle scale for this spell. */
    protected float circleSize() {
        return 2.0F;
    }

    /** Per-chant cue. Defaults to a soft rising chime. */
    protected void onChant(ServerLevel level, ManasSkillInstance skill, LivingEntity caster, int heldTicks, int castTime) {
        if (heldTicks % 8 == 0) {
            level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0F, 0.7F + (float) heldTicks / Math.max(1, castTime * 2));
        }
    }

    /** Extra spell-specific start gate beyond cooldown/silence. Defaults to always allowed. */
    protected boolean canStart(ManasSkillInstance skill, LivingEntity caster, int mode) {
        return true;
    }

    /** Spell payload fired on release. */
    protected abstract void cast(ServerLevel level, ManasSkillInstance skill, LivingEntity caster, int mode);

    @Override
    public boolean onHeld(ManasSkillInstance skill, LivingEntity caster, int heldTicks, int mode) {
        // Client side keeps the hold alive and does nothing else; all gating and effects run on
        // the server.
        if (!(caster.level() instanceof ServerLevel level)) return true;
        // The hold ends once the skill is on cooldown, unless the caster may ignore that cooldown.
        if (skill.onCoolDown(mode) && !skill.canIgnoreCoolDown(caster, mode)) return false;
        // Silence and canStart are checked only on the first tick; onRelease checks them again
        // before firing.
        if (heldTicks == 0 && (isCastingBlocked(skill, caster) || !canStart(skill, caster, mode))) return false;
        int castTime = getCastingTime(skill, caster);
        // After the full chant, or with no cast time, the hold continues but the circle, visuals
        // and chant cues stop.
        if (castTime <= 0 || heldTicks > castTime) return true;
        chantCircle(skill, caster, mode, circleSize());
        applyCastingVisual(skill, caster, heldTicks, mode);
        onChant(level, skill, caster, heldTicks, castTime);
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance skill, LivingEntity caster, int heldTicks, int keyNumber, int mode) {
        if (!(caster.level() instanceof ServerLevel level)) return;
        if (skill.onCoolDown(mode) && !skill.canIgnoreCoolDown(caster, mode)) return;
        // Releasing before castTime ticks fizzles silently, with no cast, cooldown or mastery.
        if (heldTicks < getCastingTime(skill, caster) || isCastingBlocked(skill, caster)) return;
        if (!canStart(skill, caster, mode)) return;
        // Energy is checked last; only when this passes do the cast and the mastery point follow.
        if (EnergyHelper.isOutOfEnergy(caster, skill, mode)) return;
        cast(level, skill, caster, mode);
        skill.addMasteryPoint(caster);
    }
}
