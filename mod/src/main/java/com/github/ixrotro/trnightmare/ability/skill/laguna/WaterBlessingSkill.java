/*
 * An Extra skill that, while its Laguna toggle is active, holds a standing player level on water
 * and refills their air when in water, and grants Water Manipulation when learned. While the skill
 * sits in a Laguna slot, it halves incoming water damage for owners with at least 2,000,000 EP and
 * adds the Laguna blessing bonus to water damage the owner deals. canTick gates onTick on the
 * toggle, while the damage hooks check only the slot.
 */
package com.github.ixrotro.trnightmare.ability.skill.laguna;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class WaterBlessingSkill extends LagunaSkill {

    public WaterBlessingSkill() {
        super(Skill.SkillType.EXTRA);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/extra/water.png");
    }

    @Override
    public double getMagiculeCost(LivingEntity livingEntity, ManasSkillInstance manasSkillInstance, int mode) {
        return 20.0;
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
        // Only players are moved, and crouching skips the hold so the player can sink or dive.
        if (!(entity instanceof Player player)) return;
        if (player.isCrouching()) return;
        // Also checks the fluid at the block under the player's feet, so the hold applies while
        // standing on top of water, not only inside it.
        if (player.isInWater() || player.level().getFluidState(player.getOnPos()).is(FluidTags.WATER)) {
            // Zeroing only vertical speed stops sinking but keeps horizontal movement, and
            // clearing fall distance avoids fall damage on landing.
            player.setDeltaMovement(player.getDeltaMovement().x, 0, player.getDeltaMovement().z);
            player.resetFallDistance();
            player.setOnGround(true);
            if (player.isInWater()) {
                player.setAirSupply(player.getMaxAirSupply());
            }
        }
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Temporary instances do not pass on Water Manipulation.
        if (instance.getMastery() >= 0.0F && !instance.isTemporarySkill()) {
            LegacySkillHelper.learnSkill(entity, ExtraSkills.WATER_MANIPULATION.get());
        }
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (!isLagunaInSlot(instance, entity)) return true;
        if (TensuraDamageHelper.isWaterDamage(source)) {
            double ep = TensuraEPCapability.getEP(entity);
            if (ep >= 2_000_000) {
                // Example: 10 water damage to an owner with 2,500,000 EP becomes 5, and below
                // 2,000,000 EP it stays 10. The hook always returns true, so the damage still
                // applies.
                amount.set(amount.get() * 0.5F);
            }
        }
        return true;
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (isLagunaInSlot(instance, owner) && TensuraDamageHelper.isWaterDamage(source)) {
            // The bonus is a flat addition, not a multiplier, and the hook returns true either
            // way.
            amount.set(amount.get() + getLagunaBlessingDamageBonus(owner));
        }
        return true;
    }
}
