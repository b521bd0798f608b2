package com.github.ixrotro.trnightmare.ability.magic.dualdragon;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Base for the two dual-dragon mode entries (Iron Shadow / Lightning Flame). Releasing while the mode
 * is inactive starts it; releasing again while it is active runs the finisher instead of toggling it
 * off. Only activation is paid — nothing is consumed while the mode is active.
 */
public abstract class DualDragonModeMagic extends AbstractDualDragonMagic {

    private final DualDragon.Mode kind;

    protected DualDragonModeMagic(String id, DualDragon.Mode kind) {
        super(id);
        this.kind = kind;
    }

    public DualDragon.Mode kind() {
        return this.kind;
    }

    /** Magicule cost paid when the mode is switched ON. */
    protected abstract double activationCost();
    /** Mode duration in seconds (at least one second is always used). */
    protected abstract int durationSeconds();
    /** Lang key shown when the caster lacks the required school. */
    protected abstract String missingSchoolKey();

    public int getDefaultCastTime() {
        return 0; // instant toggle
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Already active → the re-press is the free finisher; nothing is consumed.
        return DualDragon.isActive(entity, this.kind) ? 0.0 : this.activationCost();
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int castingTick, int mode) {
        // Client-side holds always continue; cooldown and blocking are only judged on the server.
        if (!(entity.level() instanceof ServerLevel)) return true;
        if (DualDragon.isActive(entity, this.kind)) return true; // held finisher: keep the bar alive
        // The cooldown gates only a fresh activation. While the mode is active, the return above
        // lets the finisher through regardless.
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) return false;
        // Blocking is checked only on the first held tick; onRelease checks it again.
        if (castingTick == 0 && this.isCastingBlocked(instance, entity)) return false;
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int castingTick, int duration, int mode) {
        if (!(entity.level() instanceof ServerLevel level)) return;

        // Already active → deliver the finisher.
        if (DualDragon.isActive(entity, this.kind)) {
            // The finisher path skips the cooldown and energy checks; getMagiculeCost is 0 here
            // anyway.
            if (this.isCastingBlocked(instance, entity)) return;
            DualDragonAttacks.finisher(level, this, instance, entity, mode);
            instance.addMasteryPoint(entity);
            return;
        }

        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) return;
        if (this.isCastingBlocked(instance, entity)) return;
        // Creative casters clear any active modes first.
        if (creative(entity)) {
            DualDragon.end(entity, false);
            HybridDragon.end(entity, false);
        }
        // The matching kind was handled by the finisher branch above, so a non-null mode here is
        // the other dual-dragon mode.
        if (DualDragon.mode(entity) != null) {
            fail(entity, "trnightmare.magic.dual_dragon.other_mode");
            return;
        }
        if (!DualDragon.knowsBoth(entity, this.kind)) {
            fail(entity, this.missingSchoolKey());
            return;
        }
        // Energy is checked last, after every refusal that shows its own message.
        if (this.outOfEnergy(entity, instance, mode)) return;

        // Converts seconds to ticks, e.g. 30 s → 600 ticks; a configured 0 or negative value
        // becomes 20 ticks.
        DualDragon.start(entity, this.kind, Math.max(1, this.durationSeconds()) * 20, instance);
        instance.addMasteryPoint(entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Clears this kind's mode state before the base class handles forgetting.
        DualDragon.forget(entity, this.kind);
        super.onForgetSkill(instance, entity);
    }
}
