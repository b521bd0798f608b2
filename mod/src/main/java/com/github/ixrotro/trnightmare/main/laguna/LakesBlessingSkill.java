/*
 * Lets a player stand on water while the blessing is toggle-active. Each tick, unless the player
 * is crouching, a player in water or above a water fluid block has vertical motion zeroed, fall
 * distance reset and is marked as on the ground.
 */
package com.github.ixrotro.trnightmare.main.laguna;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class LakesBlessingSkill extends LagunaSkill {
  public LakesBlessingSkill() {
    super(SkillType.EXTRA);
  }

  @Override
  public ResourceLocation getSkillIcon() {
    return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/laguna/water.png");
  }

  @Override
  public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
    return true;
  }

  @Override
  public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
    return this.isLagunaToggleActive(instance, entity);
  }

  @Override
  public void onTick(ManasSkillInstance instance, LivingEntity entity) {
    if (entity instanceof Player player) {
      // Crouching skips the whole effect, so the player can sink.
      if (!player.isCrouching()) {
        BlockPos pos = player.getOnPos();
        // getOnPos is the block beneath the feet, so standing over water counts even before the
        // player is submerged.
        if (player.isInWater() || player.level().getFluidState(pos).is(FluidTags.WATER)) {
          player.setDeltaMovement(player.getDeltaMovement().multiply(1.0, 0.0, 1.0));
          player.resetFallDistance();
          player.setOnGround(true);
          // Air is refilled only on the server and only while actually in water, not merely
          // standing above it.
          if (!player.level().isClientSide && player.isInWater()) {
            player.setAirSupply(player.getMaxAirSupply());
          }
        }

      }
    }
  }
}
