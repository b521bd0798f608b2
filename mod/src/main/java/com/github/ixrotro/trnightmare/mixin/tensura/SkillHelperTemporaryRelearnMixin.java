package com.github.ixrotro.trnightmare.mixin.tensura;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;

import java.util.Optional;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Refuses to re-learn a skill as temporary when the entity already holds it as a
 * temporary skill.
 *
 * <p>Only fires for {@code removeTime != -1} (the temporary-grant signature). Permanent
 * learns are unaffected. Cancels at the head and returns {@code false}.
 */
@Mixin(value = SkillHelper.class, remap = false)
public abstract class SkillHelperTemporaryRelearnMixin {

    /**
     * The full descriptor selects the four-argument overload taking removeTime and a message.
     * Other learnSkill overloads are only affected if they call this one.
     */
    @Inject(method = "learnSkill(Lnet/minecraft/world/entity/LivingEntity;"
                   + "Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;"
                   + "ILnet/minecraft/network/chat/MutableComponent;)Z",
            at = @At("HEAD"), cancellable = true)
    private static void trnightmare$skipTemporaryRelearn(LivingEntity entity, ManasSkillInstance instance,
                                                          int removeTime, MutableComponent message,
                                                          CallbackInfoReturnable<Boolean> cir) {
        // Null arguments and permanent learns (removeTime -1) fall through to the original method.
        if (entity == null || instance == null || removeTime == -1) return;
        Optional<ManasSkillInstance> existing = SkillAPI.getSkillsFrom(entity).getSkill(instance.getSkill());
        // Only an existing temporary copy with mastery of at least 0 blocks the learn. A permanent
        // copy, or one with negative mastery, lets it proceed.
        if (existing.isPresent() && existing.get().isTemporarySkill() && existing.get().getMastery() >= 0) {
            cir.setReturnValue(false);
        }
    }
}
