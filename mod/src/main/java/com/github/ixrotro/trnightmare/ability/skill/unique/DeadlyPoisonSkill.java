/*
 * Defines a four-mode unique skill whose actual behaviour lives in static methods on
 * DeadlyPoisonHelper, which also supplies the mode constants and the config values read here.
 * Toggling switches thought acceleration on or off through the helper, and forgetting the skill
 * undoes that state. On the server, key input is routed by mode: a press acts for the domain and
 * cursed modes, holding and releasing drive refinement, and the touch and damage hooks hand a
 * poison instance resolved from the attacker to the helper.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class DeadlyPoisonSkill extends Skill {
    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/ability/skill/unique/deadly_poison.png");

    public DeadlyPoisonSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return DeadlyPoisonHelper.cfg().mpAcquirement;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean shiftDown) {
        // Mode indices wrap in both directions: with 4 modes, last is 3, so stepping forward from
        // 3 gives 0 and stepping back with shift from 0 gives 3.
        int last = this.getModes(instance) - 1;
        return shiftDown
                ? (currentMode == 0 ? last : currentMode - 1)
                : (currentMode == last ? 0 : currentMode + 1);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case DeadlyPoisonHelper.MODE_BLOODY_BITE -> "deadly_poison.bloody_bite";
            case DeadlyPoisonHelper.MODE_POISON_REFINEMENT -> "deadly_poison.poison_refinement";
            case DeadlyPoisonHelper.MODE_DEADLY_DOMAIN -> "deadly_poison.deadly_domain";
            case DeadlyPoisonHelper.MODE_CURSED_POISON -> "deadly_poison.cursed_poison";
            // Any index outside the four helper constants falls back to the superclass id;
            // getModeName below does the same for names.
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case DeadlyPoisonHelper.MODE_BLOODY_BITE -> Component.translatable("trnightmare.skill.mode.deadly_poison.bloody_bite");
            case DeadlyPoisonHelper.MODE_POISON_REFINEMENT -> Component.translatable("trnightmare.skill.mode.deadly_poison.poison_refinement");
            case DeadlyPoisonHelper.MODE_DEADLY_DOMAIN -> Component.translatable("trnightmare.skill.mode.deadly_poison.deadly_domain");
            case DeadlyPoisonHelper.MODE_CURSED_POISON -> Component.translatable("trnightmare.skill.mode.deadly_poison.cursed_poison");
            default -> super.getModeName(instance, mode);
        };
    }

    @Override
    public double getLearningPointRequirement(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Only the cursed poison mode uses a configured learning-point cost, while every other
        // mode keeps the inherited requirement.
        if (mode == DeadlyPoisonHelper.MODE_CURSED_POISON) {
            return DeadlyPoisonHelper.cfg().cursedPoisonLearnPoints;
        }
        return super.getLearningPointRequirement(instance, entity, mode);
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Toggling is allowed only while mastery is non-negative, the same test canTick applies
        // below.
        return instance.getMastery() >= 0.0;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        DeadlyPoisonHelper.setThoughtAcceleration(instance, entity, true);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        DeadlyPoisonHelper.setThoughtAcceleration(instance, entity, false);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Thought acceleration is switched off only if the helper reports it as on, but the
        // refinement slow is cleared in every case.
        if (DeadlyPoisonHelper.isThoughtAccelerationOn(entity)) {
            DeadlyPoisonHelper.setThoughtAcceleration(instance, entity, false);
        }
        DeadlyPoisonHelper.setRefinementSlow(entity, false);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Presses are handled only on the logical server, so a client-side call returns before any
        // mode logic runs.
        if (entity.level().isClientSide()) return;

        switch (mode) {
            case DeadlyPoisonHelper.MODE_DEADLY_DOMAIN -> DeadlyPoisonHelper.tryDeadlyDomain(instance, entity);
            case DeadlyPoisonHelper.MODE_CURSED_POISON -> {
                // The first press only learns the mode.
                if (this.learnMode(instance, entity, mode)) {
                    return;
                }
                // The cursed poison helper is reached only on presses after the mode has been
                // learned, and it receives this skill object itself.
                DeadlyPoisonHelper.tryCursedPoisonPress(instance, entity, this);
            }
            // Bloody bite and refinement do nothing on a press, because they act through the touch
            // hook and the hold hook.
            default -> {
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticks, int currentMode) {
        if (currentMode == DeadlyPoisonHelper.MODE_POISON_REFINEMENT) {
            // Returning false while refinement is on cooldown ends the hold, and for any other
            // mode the method returns true without doing anything.
            if (instance.onCoolDown(currentMode)) return false;
            return DeadlyPoisonHelper.tickPoisonRefinement(instance, entity, ticks);
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int currentMode) {
        if (currentMode == DeadlyPoisonHelper.MODE_POISON_REFINEMENT) {
            DeadlyPoisonHelper.onPoisonRefinementReleased(instance, entity, currentMode);
        }
    }

    /**
     * Acts only when this skill is slotted in bloody bite mode and the helper judges the contact
     * to be a melee touch. It always returns true and leaves damageAmount unchanged.
     */
    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target,
                                 DamageSource damageSource, Changeable<Float> damageAmount) {
        if (!this.isInSlot(entity, instance, DeadlyPoisonHelper.MODE_BLOODY_BITE)) return true;
        if (!DeadlyPoisonHelper.isMeleeTouch(entity, target, damageSource)) return true;
        // The poison instance is resolved from the attacker and may differ from this skill
        // instance; when it is null, the bite is skipped.
        ManasSkillInstance dose = DeadlyPoisonHelper.resolvePoisonInstance(entity);
        if (dose != null) {
            DeadlyPoisonHelper.tryBloodyBiteOnTouch(instance, dose, entity, target);
        }
        return true;
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target,
                                  DamageSource damageSource, Changeable<Float> damageAmount) {
        // Unlike the touch hook, this runs in any mode, but only on the server, and it passes the
        // resolved poison instance to weakness detection.
        if (entity.level().isClientSide()) return true;
        ManasSkillInstance dose = DeadlyPoisonHelper.resolvePoisonInstance(entity);
        if (dose != null) {
            DeadlyPoisonHelper.onHitDetectWeakness(dose, entity, target);
        }
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0.0;
    }
}
