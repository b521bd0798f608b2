/*
 * Keeps regeneration II running on a player for as long as their food saturation stays above zero.
 * When saturation runs out, it strips a short regeneration II that was likely left over from its
 * own refreshes. The work happens every tick, since ticking is always allowed. Non-player entities
 * are ignored.
 */
package com.github.ixrotro.trnightmare.main.laguna;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class FoodLoverSkill extends Skill {

    public FoodLoverSkill() {
        super(SkillType.EXTRA);
    }

    protected final static UUID DURABILITY_ARMOR = UUID.fromString("b3d42a86-7f2e-4d6f-9853-dad0e1c60178");


    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/laguna/food.png");
    }





    /**
     * Ticking is unconditional, so the saturation check runs every tick even though the skill has
     * no toggle.
     */
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof Player player)) return;
        if (player.getFoodData().getSaturationLevel() > 0f) {
            // While saturation is above zero, regeneration II is kept up as an ambient effect with
            // hidden particles, refreshed once it runs low so its duration can reach heal ticks.
            MobEffectInstance current = player.getEffect(MobEffects.REGENERATION);
            // The effect is reapplied when it is missing, at another level, or down to 20 ticks or
            // fewer. Each refresh therefore restores it to 60 ticks before it can lapse.
            if (current == null || current.getAmplifier() != 1 || current.getDuration() <= 20) {
                player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 1, true, false));
            }
        } else {
            MobEffectInstance regen = player.getEffect(MobEffects.REGENERATION);
            // Only regeneration II with 60 ticks or fewer is removed, which matches what the
            // refresh above applies. A longer regeneration II from another source, or one at a
            // different level, is left in place.
            if (regen != null && regen.getAmplifier() == 1 && regen.getDuration() <= 60) {
                player.removeEffect(MobEffects.REGENERATION);
            }
        }
    }
}
