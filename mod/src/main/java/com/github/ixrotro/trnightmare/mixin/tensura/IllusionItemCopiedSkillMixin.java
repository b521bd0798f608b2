/*
 * Wraps every Skills.getSkill call inside RequestIllusionItemPacket, for both the skill-object and
 * the registry-id overloads. The original lookup still runs first. Its Optional, the storage and
 * the requested key then go to LuciferNodensCopyHelper.orCopiedInstance, and whatever that helper
 * returns is the Optional the packet code goes on to use.
 */
package com.github.ixrotro.trnightmare.mixin.tensura;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.LuciferNodensCopyHelper;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.network.c2s.RequestIllusionItemPacket;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = RequestIllusionItemPacket.class, remap = false)
public abstract class IllusionItemCopiedSkillMixin {
    /**
     * The wildcard method selector applies this wrap in every method of the packet class, so no
     * getSkill(ManasSkill) call there bypasses the helper.
     */
    @WrapOperation(method = "*", at = @At(value = "INVOKE", target = "Lio/github/manasmods/manascore/skill/api/Skills;getSkill(Lio/github/manasmods/manascore/skill/api/ManasSkill;)Ljava/util/Optional;"))
    private static Optional<ManasSkillInstance> trnightmare$includeCopiedSkills(Skills storage, ManasSkill skill, Operation<Optional<ManasSkillInstance>> original) {
        return LuciferNodensCopyHelper.orCopiedInstance(original.call(storage, skill), storage, skill);
    }

    /**
     * The ResourceLocation overload needs its own wrapper, because each WrapOperation matches
     * exactly one target descriptor.
     */
    @WrapOperation(method = "*", at = @At(value = "INVOKE", target = "Lio/github/manasmods/manascore/skill/api/Skills;getSkill(Lnet/minecraft/resources/ResourceLocation;)Ljava/util/Optional;"))
    private static Optional<ManasSkillInstance> trnightmare$includeCopiedSkillsById(Skills storage, ResourceLocation skillId, Operation<Optional<ManasSkillInstance>> original) {
        return LuciferNodensCopyHelper.orCopiedInstance(original.call(storage, skillId), storage, skillId);
    }
}
