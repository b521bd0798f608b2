/*
 * Wraps the flight check that Tensura's magic interference effect makes in applyEffectTick. A
 * player with the Infinity unique skill passes it even when RaceUtils.canStillFly refuses.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.effect.debuff.MagicInterferenceEffect;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = MagicInterferenceEffect.class, priority = 11)
public class MagicJammingMixin {
    @WrapOperation(
        method = "applyEffectTick",
        at = @At(
            value = "INVOKE",
            target = "Lio/github/manasmods/tensura/race/RaceUtils;canStillFly(Lnet/minecraft/world/entity/player/Player;ZZZ)Z"
        ),
        remap = false
    )
    private boolean trnightmare$wrapCanStillFlyForMagicInterference(
            Player player, boolean spiritual, boolean bat, boolean race,
            Operation<Boolean> original) {
        // The original check always runs first with unchanged arguments, and the skill lookup
        // happens only when it returns false. For example, false plus Infinity gives true, and
        // false without Infinity stays false.
        boolean base = original.call(player, spiritual, bat, race);
        if (base) return true;
        if (SkillUtils.hasSkill(player, UniqueSkills.INFINITY.get()))
            return true;
        return false;
    }
}
