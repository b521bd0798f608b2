/*
 * Lets a player with Stasis or Cadence toggled stand on water and lava surfaces, unless the player
 * is sneaking or already submerged to the eyes in that fluid.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.SkillUtils;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public class LivingEntityStasisFluidMixin {

    @Inject(
            method = "canStandOnFluid(Lnet/minecraft/world/level/material/FluidState;)Z",
            at = @At("HEAD"),
            cancellable = true,
            remap = false)
    private void trnightmare$stasisStandOnFluid(FluidState fluidState, CallbackInfoReturnable<Boolean> cir) {
        if (!((Object) this instanceof Player player)) {
            return;
        }
        boolean stasisLike = SkillUtils.isSkillToggled(player, (ManasSkill) UniqueSkills.STASIS.get())
                || SkillUtils.isSkillToggled(player, (ManasSkill) UniqueSkills.CADENCE.get());
        // Each early return leaves canStandOnFluid to vanilla, so sneaking lets the player sink.
        if (!stasisLike) return;
        if (player.isShiftKeyDown()) return;
        // Each fluid is paired with the same fluid at eye level: with eyes in water while over
        // lava, the player still stands on the lava.
        if (fluidState.is(FluidTags.WATER) && player.isEyeInFluid(FluidTags.WATER)) return;
        if (fluidState.is(FluidTags.LAVA) && player.isEyeInFluid(FluidTags.LAVA)) return;
        // Fluids tagged neither water nor lava are never overridden.
        if (fluidState.is(FluidTags.WATER) || fluidState.is(FluidTags.LAVA)) cir.setReturnValue(true);
    }
}
