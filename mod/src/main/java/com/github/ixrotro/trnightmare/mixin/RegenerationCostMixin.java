package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.config.gear.SetBonusConfig;
import com.github.ixrotro.trnightmare.gear.RegaliaArmorItem;
import com.github.ixrotro.trnightmare.gear.SetBonusHandler;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.common.SelfRegenerationSkill;
import io.github.manasmods.tensura.ability.skill.extra.InfiniteRegenerationSkill;
import io.github.manasmods.tensura.ability.skill.extra.UltraspeedRegenerationSkill;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tsunade set bonus: while set bonuses are enabled and the entity wears the Tsunade set, the
 * magicule cost of the regeneration skills is multiplied by {@code tsunadeRegenerationCost}.
 *
 * <p>Targets both {@code TensuraSkill} and {@code SelfRegenerationSkill}, so the checks are inline.
 */
@Mixin(value = {TensuraSkill.class, SelfRegenerationSkill.class}, remap = false)
public abstract class RegenerationCostMixin {

    // Hooked at RETURN, so the multiplier scales whatever cost the skill itself computed. For
    // example, a cost of 100 with a multiplier of 0.5 becomes 50.
    @Inject(method = "getMagiculeCost(Lnet/minecraft/world/entity/LivingEntity;Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;I)D",
            at = @At("RETURN"), cancellable = true, remap = false)
    private void trnightmare$tsunadeRegeneration(LivingEntity entity, ManasSkillInstance instance, int mode,
            CallbackInfoReturnable<Double> cir) {
        // Only the regeneration skills are affected.
        Object self = this;
        // The mixin is also applied to TensuraSkill, so every skill's cost passes through here.
        // This type check leaves all non-regeneration skills unchanged.
        if (!(self instanceof SelfRegenerationSkill)
                && !(self instanceof UltraspeedRegenerationSkill)
                && !(self instanceof InfiniteRegenerationSkill)) return;
        // A null entity cannot wear a set, so the original cost is kept.
        if (entity == null || !SetBonusConfig.get().enabled
                || !SetBonusHandler.wears(entity, RegaliaArmorItem.Regalia.TSUNADE)) return;
        cir.setReturnValue(cir.getReturnValue() * SetBonusConfig.get().tsunadeRegenerationCost);
    }
}
