package com.github.ixrotro.trnightmare.ability.magic.dualdragon;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Hybrid dragon mode entry. Releasing starts the hybrid; releasing again while it is active triggers
 * its Roar (see {@link HybridDragon}). Only activation is paid — nothing is consumed while the hybrid
 * is active. Starting is refused while another dual-dragon or hybrid mode is active.
 */
public class HybridModeMagic extends AbstractDualDragonMagic {

    private final HybridDragon.Hybrid hybrid;

    public HybridModeMagic(HybridDragon.Hybrid hybrid) {
        super(hybrid.skillId());
        this.hybrid = hybrid;
    }

    public HybridDragon.Hybrid hybrid() {
        return this.hybrid;
    }

    public int getDefaultCastTime() {
        return 0; // instant toggle
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Already active → the re-press is the free Roar; nothing is consumed. Activation pays in full.
        return HybridDragon.isActive(entity, this.hybrid) ? 0.0 : config().Hybrids.magiculeCost;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int castingTick, int mode) {
        // Client-side holds always continue; cooldown and blocking are only judged on the server.
        if (!(entity.level() instanceof ServerLevel)) return true;
        if (HybridDragon.isActive(entity, this.hybrid)) return true; // held Roar: keep the bar alive
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) return false;
        if (castingTick == 0 && this.isCastingBlocked(instance, entity)) return false;
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int castingTick, int duration, int mode) {
        if (!(entity.level() instanceof ServerLevel level)) return;

        // Already active → re-press is the Roar.
        if (HybridDragon.isActive(entity, this.hybrid)) {
            // Mastery is granted only when the Roar actually fires (roar returns true); a blocked
            // or refused Roar costs nothing and earns nothing.
            if (!this.isCastingBlocked(instance, entity) && HybridDragon.roar(level, entity)) {
                instance.addMasteryPoint(entity);
            }
            return;
        }

        // Cooldown applies only to starting the hybrid; the Roar above ignores it.
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) return;
        if (this.isCastingBlocked(instance, entity)) return;
        // Creative casters clear any active modes first.
        if (creative(entity)) {
            DualDragon.end(entity, false);
            HybridDragon.end(entity, false);
        }
        // Unlike the dual-dragon entries, this also refuses while a different hybrid is active.
        // The same hybrid was handled above.
        if (HybridDragon.active(entity) != null || DualDragon.mode(entity) != null) {
            fail(entity, "trnightmare.magic.dual_dragon.other_mode");
            return;
        }
        if (!HybridDragon.knowsPartner(entity, this.hybrid)) {
            // The lang key is built from the skill id, so every hybrid needs a matching ".missing"
            // entry.
            fail(entity, "trnightmare.magic." + this.hybrid.skillId() + ".missing");
            return;
        }
        // Energy is checked last, after every refusal that shows its own message.
        if (this.outOfEnergy(entity, instance, mode)) return;

        // Converts seconds to ticks, e.g. 20 s → 400 ticks; a configured 0 or negative value
        // becomes 20 ticks.
        HybridDragon.start(entity, this.hybrid, Math.max(1, config().Hybrids.durationSeconds) * 20, instance);
        instance.addMasteryPoint(entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        HybridDragon.forget(entity, this.hybrid);
        super.onForgetSkill(instance, entity);
    }
}
