/*
 * Extends SkillUtils.shouldCancelSeverance so that severance is also cancelled for targets with
 * Glorious, Haniel or Hamiel toggled, or with Breaker's mode 1 in the active preset. The hook runs
 * at each return of the original, so the original result is already computed. Any of these checks
 * can turn it to true, and none turns true into false. The priority value sets this mixin's order
 * among the mixins on SkillUtils.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.IAbility;

import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = SkillUtils.class, remap = false, priority = 917)
public abstract class SkillUtilsGeneralMixin {

    @ModifyReturnValue(method = "shouldCancelSeverance", remap = false, at = @At("RETURN"))
    private static boolean trnightmare$SeveranceCancel(boolean original, LivingEntity target) {
        // Toggled Glorious, Haniel or Hamiel, or Breaker in mode 1, block severance.
        if (SkillUtils.isSkillToggled(target, (ManasSkill) UniqueSkills.GLORIOUS.get())) return true;
        if (SkillUtils.isSkillToggled(target, (ManasSkill) UltimateSkills.HANIEL.get())) return true;
        if (SkillUtils.isSkillToggled(target, (ManasSkill) UltimateSkills.HAMIEL.get())) return true;
        if (SkillUtils.hasSkill(target, UniqueSkills.BREAKER.get())) {
            // The unconditional get() relies on the hasSkill check just above.
            ManasSkillInstance breakerSkill = SkillAPI.getSkillsFrom(target).getSkill(UniqueSkills.BREAKER.get()).get();
            // Breaker counts only when mode 1 is slotted; owning it in another mode leaves the
            // original result unchanged.
            if (trnightmare$isInSlot(target, breakerSkill, 1)) return true;
        }
        return original;
    }

    /**
     * Reports whether an instance's mode is slotted in the active preset. A sub-skill needs its
     * parent in the preset and the parent's instance must list this skill and mode as slotted. A
     * top-level skill is checked directly against the preset with the given mode.
     */
    @Unique
    private static boolean trnightmare$isInSlot(LivingEntity target, ManasSkillInstance instance, int mode) {
        IAbility entityAbility = TensuraStorages.getAbilityFrom(target);
        ManasSkill parentSkill = instance.getParentSkill();
        if (parentSkill != null) {
            // An inactive parent rules out the sub-skill before any instance lookup.
            if (!entityAbility.isAbilityInActivePreset(parentSkill)) return false;
            Optional<ManasSkillInstance> skillInstanceOptional = SkillAPI.getSkillsFrom(target).getSkill(parentSkill);
            // The result is false if the parent instance is absent or the mode holder reports the
            // mode as not in a slot.
            return skillInstanceOptional.filter(data -> ISubAbilityModeHolder.isModeInSlot(data, target, instance.getSkill(), mode)).isPresent();
        } else return entityAbility.isAbilityInActivePreset(instance.getSkill(), mode);
    }
}
