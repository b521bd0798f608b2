package com.github.ixrotro.trnightmare.ability.magic.shadow.dragon;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Base for a <em>chanted</em> (held) shadow-beast attack: a dark magic circle while charging, and a per-skill
 * {@link #cast} fired on release into a {@link ShadowDragonMagic} driver. Handles the start gate, the held-loop
 * (circle + visual + chant sounds), and the release gate / mastery grant identically for every subclass; a
 * subclass supplies its cost, start gate, effect and (where it differs) timing/size from its config.
 */
public abstract class ChantedShadowDragonMagic extends AbstractShadowDragonMagic {
    protected ChantedShadowDragonMagic(String id) {
        super(id);
    }

    /** Magic-circle size. */
    protected float circleSize() {
        return 2.0F;
    }

    /** Whether the skill can <em>begin</em> right now (target present, room to manifest, …). Default: yes. */
    protected boolean canStart(ServerLevel level, ManasSkillInstance instance, LivingEntity user, int mode, boolean chanting) {
        return true;
    }

    /** Per-tick chant sounds: clicks while charging, the dark cast sound once fully charged. */
    protected void onChant(ServerLevel level, ManasSkillInstance instance, LivingEntity user, int heldTicks, int castTime) {
        // Once fully charged, the dark cast sound replaces the click, even when castTime is a
        // multiple of 8. Click pitch rises with charge: with castTime 40, tick 8 gives 0.4 + 8/80
        // = 0.5 and tick 32 gives 0.8. The max(1, …) keeps a zero castTime from dividing by zero.
        if (heldTicks == castTime) {
            level.playSound(null, user.getX(), user.getY(), user.getZ(), TensuraSoundEvents.CAST_DARK.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 0.7F);
        } else if (heldTicks % 8 == 0) {
            level.playSound(null, user.getX(), user.getY(), user.getZ(), SoundEvents.SCULK_CLICKING, SoundSource.PLAYERS, 0.8F, 0.4F + (float) heldTicks / Math.max(1, castTime * 2));
        }
    }

    /** Fires the skill's effect on release. The mastery point is granted by the release gate. */
    protected abstract void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity user, int mode);

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity user, int heldTicks, int mode) {
        // The client keeps the hold alive. All gating and effects run on the server.
        if (!(user.level() instanceof ServerLevel level)) {
            return true;
        }
        // Returning false ends the hold while on cooldown.
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(user, mode)) {
            return false;
        }
        int castTime = this.getCastingTime(instance, user);
        // The start gate runs only on the first held tick. Instant skills (castTime 0) pass
        // chanting=false, so their refusal is silent on press, and the hint and fail sound come
        // from the release check instead.
        if (heldTicks == 0 && (this.isCastingBlocked(instance, user) || !this.canStart(level, instance, user, mode, castTime > 0))) {
            return false;
        }
        // Circle, visual and sounds run only up to castTime. Holding longer keeps the skill ready
        // without chanting.
        if (castTime > 0 && heldTicks <= castTime) {
            this.chantCircle(instance, user, mode, this.circleSize());
            this.applyCastingVisual(instance, user, heldTicks, mode);
            this.onChant(level, instance, user, heldTicks, castTime);
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity user, int heldTicks, int keyNumber, int mode) {
        if (!(user.level() instanceof ServerLevel level)) {
            return;
        }
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(user, mode)) {
            return;
        }
        // Re-checked on release because the target or room may have changed while charging. This
        // call always passes chanting=true, so any refusal here shows its hint.
        if (heldTicks < this.getCastingTime(instance, user) || this.isCastingBlocked(instance, user) || !this.canStart(level, instance, user, mode, true)) {
            return;
        }
        if (EnergyHelper.isOutOfEnergy(user, instance, mode)) {
            return;
        }
        // cast() reports nothing back, so the mastery point below is granted even when a
        // subclass's cast returns early without an effect.
        this.cast(level, instance, user, mode);
        // Each successful release grants this skill's mastery point.
        instance.addMasteryPoint(user);
    }
}
