/*
 * Keeps a player fed and sturdy while the Laguna passive check holds. On each tick with saturation
 * above zero, it keeps level II regeneration, saturation, resistance and luck on the player. Once
 * saturation reaches zero, it drops a short level II regeneration. Entities that are not players
 * are ignored.
 */
package com.github.ixrotro.trnightmare.ability.skill.laguna;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class FoodLoverSkill extends LagunaSkill {
    public FoodLoverSkill() {
        super(Skill.SkillType.EXTRA);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/extra/food.png");
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return this.isLagunaPassiveActive(instance, entity);
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Rechecks the condition canTick uses; when it is false, nothing is applied or removed.
        if (this.isLagunaPassiveActive(instance, entity)) {
            if (entity instanceof Player player) {
                if (player.getFoodData().getSaturationLevel() > 0.0F) {
                    // Each effect lasts 60 ticks (3 s) at amplifier 1 (level II), ambient and
                    // without particles. Reapplying keeps them from lapsing while saturation
                    // lasts; regeneration only once it runs low, so its duration can reach heal
                    // ticks.
                    MobEffectInstance current = player.getEffect(MobEffects.REGENERATION);
                    // Regeneration is reapplied when missing, at another level, or with 20 ticks
                    // or fewer left. For example, at 45 ticks left it is kept, and at 20 it is
                    // reset to 60.
                    if (current == null || current.getAmplifier() != 1 || current.getDuration() <= 20) {
                        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 1, true, false));
                    }
                    // These three are reapplied on every qualifying tick, so their duration keeps
                    // resetting to 60.
                    player.addEffect(new MobEffectInstance(MobEffects.SATURATION, 60, 1, true, false));
                    player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 1, true, false));
                    player.addEffect(new MobEffectInstance(MobEffects.LUCK, 60, 1, true, false));
                } else {
                    MobEffectInstance regenEffect = player.getEffect(MobEffects.REGENERATION);
                    // Removes only a level II regeneration with 60 ticks or fewer left, one no
                    // longer than those applied above. A longer regeneration, or one at another
                    // level, stays.
                    if (regenEffect != null && regenEffect.getAmplifier() == 1 && regenEffect.getDuration() <= 60) {
                        player.removeEffect(MobEffects.REGENERATION);
                    }
                }
            }

        }
    }
}
