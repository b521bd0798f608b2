/*
 * While the Laguna toggle is active, a player who is not crouching can stand on water. Vertical
 * motion is cancelled, fall distance is reset and the player is marked on ground whenever they are
 * in water or standing over water. When submerged, the server also refills their air.
 */
package com.github.ixrotro.trnightmare.ability.skill.laguna;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class LakesBlessingSkill extends LagunaSkill {
    public LakesBlessingSkill() {
        super(Skill.SkillType.EXTRA);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/extra/water.png");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return isLagunaToggleActive(instance, entity);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Crouching skips the effect, which lets the player sink.
        if (!(entity instanceof Player player) || player.isCrouching()) {
            return;
        }
        // Also checks the fluid at the block under the player, so the effect applies while
        // standing on the surface and not only when inside the water.
        if (player.isInWater() || player.level().getFluidState(player.getOnPos()).is(FluidTags.WATER)) {
            // Keeps horizontal speed and zeroes the vertical component.
            player.setDeltaMovement(player.getDeltaMovement().multiply(1.0, 0.0, 1.0));
            player.resetFallDistance();
            player.setOnGround(true);
            // Air is refilled only on the server and only when actually in water, not merely above
            // it.
            if (!player.level().isClientSide && player.isInWater()) {
                player.setAirSupply(player.getMaxAirSupply());
            }
        }
    }
}
