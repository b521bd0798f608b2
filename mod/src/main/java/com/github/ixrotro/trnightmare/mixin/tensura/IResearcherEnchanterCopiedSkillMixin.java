/*
 * Lets IResearcherEnchanter's skill lookups also resolve copied skills. Each
 * SkillStorage.getSkill(ManasSkill) call inside the interface is wrapped, and its Optional is
 * passed on to LuciferNodensCopyHelper.orCopiedInstance with the same storage and skill.
 */
package com.github.ixrotro.trnightmare.mixin.tensura;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.LuciferNodensCopyHelper;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.subclass.IResearcherEnchanter;

import java.util.Optional;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets IResearcherEnchanter skill lookups also find skills copied by Lucifer.
 */
@Mixin(value = IResearcherEnchanter.class, remap = false)
public interface IResearcherEnchanterCopiedSkillMixin {

    /**
     * method = "*" covers every method of the interface, default methods included; only the
     * ManasSkill overload of getSkill is targeted, so lookups by ResourceLocation here stay
     * unwrapped.
     */
    @WrapOperation(method = "*", at = @At(value = "INVOKE",
            target = "Lio/github/manasmods/manascore/skill/impl/SkillStorage;getSkill(Lio/github/manasmods/manascore/skill/api/ManasSkill;)Ljava/util/Optional;"))
    private static Optional<ManasSkillInstance> trnightmare$includeCopiedSkills(
            SkillStorage storage, ManasSkill skill,
            Operation<Optional<ManasSkillInstance>> original) {
        // original.call runs the real lookup, along with any other wrappers, first; the helper
        // then receives that result with the storage and skill and decides what is returned.
        return LuciferNodensCopyHelper.orCopiedInstance(original.call(storage, skill), storage, skill);
    }
}
