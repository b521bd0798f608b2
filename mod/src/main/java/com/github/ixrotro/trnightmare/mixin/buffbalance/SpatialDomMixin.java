/*
 * Rewrites the return value of Spatial Domination's onTakenDamage after the original method runs.
 * It checks the entity behind the damage source. A living attacker forces the result to true if it
 * owns Breaker with mode 1 slotted, or Abaddon with mode 1 or mode 2 slotted, in its active
 * preset. In all other cases the original result is kept. trnightmare$isInSlot decides whether a
 * mode is slotted, going through the parent skill when the instance has one.
 */
package com.github.ixrotro.trnightmare.mixin.buffbalance;

import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.extra.SpatialDominationSkill;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.IAbility;

import java.util.Optional;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = SpatialDominationSkill.class, priority = 917, remap = false)
public class SpatialDomMixin {

    @ModifyReturnValue(method = "onTakenDamage", at = @At(value = "RETURN"))
    private static boolean onTakenDamage(boolean original, ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> changeableDamage) {
        // Sources with no living entity behind them keep the original result.
        if (source.getEntity() instanceof LivingEntity attacker) {
                if (SkillAPI.getSkillsFrom(attacker).getSkill((ManasSkill) UniqueSkills.BREAKER.get()).isPresent() &&
                        trnightmare$isInSlot(attacker, SkillAPI.getSkillsFrom(attacker).getSkill((ManasSkill) UniqueSkills.BREAKER.get()).get(), 1))
                {
                    return true;
                }

                // Breaker is checked first, so reaching Abaddon means Breaker is absent or its
                // mode 1 is not slotted.
                if (SkillAPI.getSkillsFrom(attacker).getSkill((ManasSkill) UltimateSkills.ABADDON.get()).isPresent())
                {
                    ManasSkillInstance abaddon = SkillAPI.getSkillsFrom(attacker).getSkill((ManasSkill) UltimateSkills.ABADDON.get()).get();

                    // Either of Abaddon's two modes is enough. Both checks fail only when neither
                    // mode is in the active preset.
                    if (trnightmare$isInSlot(attacker, abaddon, 1) || trnightmare$isInSlot(attacker, abaddon, 2)) {
                        return true;
                    }

                }
        }

        return original;
    }

    @Unique
    private static boolean trnightmare$isInSlot(LivingEntity entity, ManasSkillInstance instance, int mode)
    {
        IAbility ability = TensuraStorages.getAbilityFrom(entity);

        ManasSkill parent = instance.getParentSkill();
        // For a sub-skill, the parent must be in the active preset and the parent's instance must
        // report this skill's mode as slotted. An absent parent instance yields false.
        if (parent != null) {
            if (!ability.isAbilityInActivePreset(parent)) {
                return false;
            }

            Optional<ManasSkillInstance> parentInstance = SkillAPI.getSkillsFrom(entity).getSkill(parent);
            return parentInstance.filter(manasSkillInstance -> ISubAbilityModeHolder.isModeInSlot(manasSkillInstance, entity, instance.getSkill(), mode)).isPresent();
        } else {
            // A skill with no parent is checked directly against the active preset with the
            // requested mode.
            return ability.isAbilityInActivePreset(instance.getSkill(), mode);
        }

    }

}
