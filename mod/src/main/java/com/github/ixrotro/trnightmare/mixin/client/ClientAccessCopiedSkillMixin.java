/*
 * Wraps every SkillStorage.getSkill call in every method of the client-side ClientAccess class, so
 * a lookup by skill id can fall back to a copied skill. The original lookup always runs first. Its
 * Optional, the storage and the id then go to LuciferNodensCopyHelper.orCopiedInstance, whose
 * result is what ClientAccess receives.
 */
package com.github.ixrotro.trnightmare.mixin.client;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.LuciferNodensCopyHelper;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets the client-side skill lookups in {@code ClientAccess} also find copied
 * skills.
 */
@Mixin(targets = "io.github.manasmods.tensura.network.s2c.ClientAccess", remap = false)
public abstract class ClientAccessCopiedSkillMixin {

    /**
     * The wildcard method target applies this wrapper to each ClientAccess method that calls
     * getSkill, not to a single handler.
     */
    @WrapOperation(
            method = "*",
            at = @At(
                    value = "INVOKE",
                    target = "Lio/github/manasmods/manascore/skill/impl/SkillStorage;getSkill(Lnet/minecraft/resources/ResourceLocation;)Ljava/util/Optional;"
            )
    )
    private static Optional<ManasSkillInstance> trnightmare$includeCopiedSkills(
            SkillStorage storage, ResourceLocation skillId,
            Operation<Optional<ManasSkillInstance>> original) {
        return LuciferNodensCopyHelper.orCopiedInstance(original.call(storage, skillId), storage, skillId);
    }
}
