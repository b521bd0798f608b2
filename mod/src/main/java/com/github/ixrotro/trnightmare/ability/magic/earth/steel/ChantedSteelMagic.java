package com.github.ixrotro.trnightmare.ability.magic.earth.steel;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * A steel spell that chants first: it seats a magic circle while held for the casting time, then fires
 * on release after the cooldown / blocked / energy checks.
 */
public abstract class ChantedSteelMagic extends AbstractSteelMagic {
    protected ChantedSteelMagic(String id) {
        super(id);
    }

    /** Radius of the summoning circle; override per spell. */
    protected float circleSize() {
        return 2.0F;
    }

    @Override
    public boolean onHeld(ManasSkillInstance skill, LivingEntity caster, int ticksHeld, int mode) {
        if (caster.level() instanceof ServerLevel level) {
            // Checked on every tick, so a cooldown that starts mid-hold stops the chant.
            if (skill.onCoolDown(mode) && !skill.canIgnoreCoolDown(caster, mode)) return false;
            // Blocked and canStart are checked only on the first tick here. Release checks them
            // again.
            if (ticksHeld == 0 && (this.isCastingBlocked(skill, caster) || !this.canStart(skill, caster, mode))) return false;

            int chant = this.getCastingTime(skill, caster);
            // Circle, visuals and chant sounds run up to and including tick == chant. With zero
            // cast time none of them run.
            if (chant > 0 && ticksHeld <= chant) {
                this.chantCircle(skill, caster, mode, this.circleSize());
                this.applyCastingVisual(skill, caster, ticksHeld, mode);
                this.onChant(level, skill, caster, ticksHeld, chant);
            }
        }
        // Returns true on the client as well, where none of the gates run.
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance skill, LivingEntity caster, int ticksHeld, int containerSlot, int mode) {
        if (caster.level() instanceof ServerLevel level) {
            // Runs before any gate, so it fires even when nothing is cast.
            this.onReleased(skill, caster);
            if (skill.onCoolDown(mode) && !skill.canIgnoreCoolDown(caster, mode)) return;
            // An early release casts nothing. Blocked and canStart are checked again because they
            // may have changed since tick 0.
            if (ticksHeld < this.getCastingTime(skill, caster) || this.isCastingBlocked(skill, caster) || !this.canStart(skill, caster, mode)) return;
            if (EnergyHelper.isOutOfEnergy(caster, skill, mode)) return;

            this.cast(level, skill, caster, mode);
            // Mastery is earned only after a cast that passed every gate.
            skill.addMasteryPoint(caster);
        }
    }

    /** Per-chant feedback on the server (sounds). */
    protected void onChant(ServerLevel level, ManasSkillInstance skill, LivingEntity caster, int ticksHeld, int chant) {
        // Every 10 ticks the pitch climbs from 0.6 toward 1.1. With chant 40, tick 20 gives 0.6 +
        // 20/80 = 0.85.
        if (ticksHeld % 10 == 0) {
            level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.CHAIN_STEP,
                    SoundSource.PLAYERS, 0.8F, 0.6F + (float) ticksHeld / Math.max(1, chant * 2));
        }
    }

    /** Extra gate beyond cooldown/blocked; failure just makes no magic. */
    protected boolean canStart(ManasSkillInstance skill, LivingEntity caster, int mode) {
        return true;
    }

    protected abstract void cast(ServerLevel level, ManasSkillInstance skill, LivingEntity caster, int mode);

    /** Hook fired as the key is released, before the cooldown/fire gates. */
    protected void onReleased(ManasSkillInstance skill, LivingEntity caster) {
    }
}
