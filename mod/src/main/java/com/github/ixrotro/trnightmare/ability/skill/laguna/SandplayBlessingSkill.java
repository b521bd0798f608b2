/*
 * Lets a player with the Laguna toggle active walk on powder snow. canTick gates the per-tick hook
 * on that toggle, and onTick pins the player on top of the block.
 */
package com.github.ixrotro.trnightmare.ability.skill.laguna;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;

public class SandplayBlessingSkill extends LagunaSkill {
    public SandplayBlessingSkill() {
        super(Skill.SkillType.EXTRA);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/skill/extra/earth.png");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return true; }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return isLagunaToggleActive(instance, entity);
    }

    /** Lets the player stand on powder snow unless crouching. */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Only players are affected, and crouching is the way to sink into the snow normally.
        if (!(entity instanceof Player player)) return;
        if (player.isCrouching()) return;
        // getOnPos is the block under the player's feet, so this checks standing on, not inside,
        // powder snow.
        if (player.level().getBlockState(player.getOnPos()).is(Blocks.POWDER_SNOW)) {
            // Zeroing vertical speed stops the sink, clearing fall distance prevents damage, and
            // forcing onGround lets the player walk and jump as on solid ground.
            player.setDeltaMovement(player.getDeltaMovement().x, 0.0, player.getDeltaMovement().z);
            player.resetFallDistance();
            player.setOnGround(true);
        }
    }
}
