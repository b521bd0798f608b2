/*
 * Lets a player stand on powder snow while the blessing is toggle-active. Each tick, unless the
 * player is crouching, a block of powder snow beneath the feet zeroes vertical motion, resets fall
 * distance and marks the player as on the ground.
 */
package com.github.ixrotro.trnightmare.main.laguna;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public class SandplayBlessingSkill extends LagunaSkill {
  public SandplayBlessingSkill() {
    super(SkillType.EXTRA);
  }

  @Override
  public ResourceLocation getSkillIcon() {
    return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/laguna/earth.png");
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
      // Crouching skips the effect so the player can sink through.
      if (!player.isCrouching()) {
        BlockPos pos = player.getOnPos();
        if (player.level().getBlockState(pos).is(Blocks.POWDER_SNOW)) {
          // Only the vertical component is cleared, and horizontal motion is kept so walking
          // continues.
          player.setDeltaMovement(new Vec3(player.getDeltaMovement().x, 0.0, player.getDeltaMovement().z));
          player.resetFallDistance();
          player.setOnGround(true);
        }

      }
    }
  }
}
