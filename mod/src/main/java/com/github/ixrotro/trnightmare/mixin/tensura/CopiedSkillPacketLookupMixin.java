/*
 * Wraps the skill lookups made inside RequestSpatialActionPacket so the packet can also resolve
 * copied skills. Each SkillStorage.getSkill(ResourceLocation) call is run as normal, and its
 * Optional is then passed to LuciferNodensCopyHelper.orCopiedInstance together with the same
 * storage and id.
 */
package com.github.ixrotro.trnightmare.mixin.tensura;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.LuciferNodensCopyHelper;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.network.c2s.RequestSpatialActionPacket;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets spatial action requests find skills copied by Lucifer when looking them up by {@code skillId}.
 */
@Mixin(value = RequestSpatialActionPacket.class, remap = false)
public abstract class CopiedSkillPacketLookupMixin {

    /**
     * method = "*" matches every method of the packet class, so each call site of this getSkill
     * overload is wrapped, not just one handler.
     */
    @WrapOperation(method = "*", at = @At(value = "INVOKE",
            target = "Lio/github/manasmods/manascore/skill/impl/SkillStorage;getSkill(Lnet/minecraft/resources/ResourceLocation;)Ljava/util/Optional;"))
    private static Optional<ManasSkillInstance> trnightmare$includeCopiedSkills(
            SkillStorage storage, ResourceLocation skillId,
            Operation<Optional<ManasSkillInstance>> original) {
        // original.call runs the real lookup, along with any other wrappers on the same call,
        // before the helper sees it; the helper receives that result unchanged with the storage
        // and id and decides the final Optional.
        return LuciferNodensCopyHelper.orCopiedInstance(original.call(storage, skillId), storage, skillId);
    }
}
