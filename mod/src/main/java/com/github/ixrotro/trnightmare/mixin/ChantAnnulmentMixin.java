package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.magic.Magic;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Chant Annulment: removes the casting time of magic for holders of an untoggled
 * Infinity (when Infinity or the cast magic is mastered) and for holders of an
 * untoggled Merlin.
 */
@Mixin(value = Magic.class, priority = 11)
public class ChantAnnulmentMixin {

    @ModifyReturnValue(method = "getCastingTime", at = @At("RETURN"), remap = false)
    private int trnightmare$ignoreChant(int original, ManasSkillInstance ins, LivingEntity entity) {
        // Infinity needs to be held and not toggled, and either Infinity or the cast magic must be
        // mastered. A toggled Infinity falls through to the Merlin check.
        if (!SkillUtils.isSkillToggled(entity, UniqueSkills.INFINITY.get())
                && SkillUtils.hasSkill(entity, UniqueSkills.INFINITY.get())
                && (SkillUtils.isSkillMastered(entity, UniqueSkills.INFINITY.get()) || ins.isMastered(entity))) return 0;
        // For Merlin, holding it untoggled removes the cast time with no mastery needed. Toggling
        // it on keeps the original cast time.
        ManasSkill merlin = (ManasSkill) UltimateSkills.MERLIN.get();
        if (!SkillUtils.hasSkill(entity, merlin)) return original;
        return SkillUtils.isSkillToggled(entity, merlin) ? original : 0;
    }
}
