/*
 * Rotting shuts down natural regeneration on its subject. On start, and again each time the
 * remaining duration is a multiple of 20, it removes Tensura's instant and self regeneration
 * effects, switches off the Ultraspeed, Self and Infinite Regeneration skills, and sets the
 * persistent "rotting_healing_disabled" flag. Removal only clears that flag. Skills switched off
 * earlier stay off, and stripped effects are not restored. Other code can read the flag through
 * isHealingDisabled, or test for the effect itself with hasRotting.
 */
package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public class RottingEffect extends TensuraMobEffect {
    public static final ResourceLocation MAGICULE_REGEN_DEBUFF = ResourceLocation.fromNamespaceAndPath("trnightmare", "rotting_magicule_regen");

    public RottingEffect() {
        super(MobEffectCategory.HARMFUL, 0x4A1A0A);
    }

    @Override
    public void onEffectStarted(LivingEntity entity, int amplifier) {
        stripRegeneration(entity);
        toggleRegenerationSkills(entity, false);
        disableHealing(entity);
    }

    /**
     * Only the persistent flag is reset here, so regeneration skills the effect toggled off remain
     * off until something else turns them back on.
     */
    public void onEffectRemoved(LivingEntity entity, MobEffectInstance mobEffectInstance) {
        enableHealing(entity);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // The same three steps as onEffectStarted are repeated here, so regeneration gained
        // mid-effect is removed again within at most 20 ticks.
        stripRegeneration(entity);
        toggleRegenerationSkills(entity, false);
        disableHealing(entity);
        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // This is keyed on remaining duration. For example, 200 or 180 ticks left runs the tick,
        // and 199 does not, so the tick runs about once a second.
        return duration % 20 == 0;
    }

    public static void stripRegeneration(LivingEntity entity) {
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSTANT_REGENERATION));
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.SELF_REGENERATION));
    }

    /**
     * Each of the three skills is handled the same way: it is skipped if the entity lacks it, and
     * it is left untouched if its toggle already equals the requested value. markDirty is called
     * only when a toggle actually changes. If the entity has no Skills object, nothing happens.
     */
    public static void toggleRegenerationSkills(LivingEntity entity, boolean toggle) {
        Skills skills = SkillAPI.getSkillsFrom(entity);
        if (skills != null) {
            Optional<ManasSkillInstance> ultraspeedOpt = skills.getSkill(ExtraSkills.ULTRASPEED_REGENERATION.get());
            if (ultraspeedOpt.isPresent()) {
                ManasSkillInstance instance = ultraspeedOpt.get();
                if (instance.isToggled() != toggle) {
                    instance.setToggled(toggle);
                    skills.markDirty();
                }
            }

            Optional<ManasSkillInstance> selfRegenOpt = skills.getSkill(CommonSkills.SELF_REGENERATION.get());
            if (selfRegenOpt.isPresent()) {
                ManasSkillInstance instance = selfRegenOpt.get();
                if (instance.isToggled() != toggle) {
                    instance.setToggled(toggle);
                    skills.markDirty();
                }
            }

            Optional<ManasSkillInstance> infiniteRegenOpt = skills.getSkill(ExtraSkills.INFINITE_REGENERATION.get());
            if (infiniteRegenOpt.isPresent()) {
                ManasSkillInstance instance = infiniteRegenOpt.get();
                if (instance.isToggled() != toggle) {
                    instance.setToggled(toggle);
                    skills.markDirty();
                }
            }
        }
    }

    /**
     * The flag lives in persistent data, so it is written and cleared by the effect's start, tick
     * and removal rather than being derived from whether the effect is present.
     */
    public static void disableHealing(LivingEntity entity) {
        entity.getPersistentData().putBoolean("rotting_healing_disabled", true);
    }

    public static void enableHealing(LivingEntity entity) {
        entity.getPersistentData().putBoolean("rotting_healing_disabled", false);
    }

    /**
     * The NBT getBoolean call returns false when the key was never written, so an entity that
     * never had Rotting reads as healing enabled.
     */
    public static boolean isHealingDisabled(LivingEntity entity) {
        return entity.getPersistentData().getBoolean("rotting_healing_disabled");
    }

    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "rotting");

    /**
     * The holder is resolved from the registry by ID, so callers can test for the effect without
     * holding the effect instance. If the ID is unregistered, the result is false.
     */
    public static boolean hasRotting(LivingEntity entity) {
        return BuiltInRegistries.MOB_EFFECT
                .getHolder(ID)
                .filter(entity::hasEffect)
                .isPresent();
    }
}
