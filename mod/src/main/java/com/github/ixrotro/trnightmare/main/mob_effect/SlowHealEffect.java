/*
 * Every 10 ticks this effect heals a share of max health and, from amplifier 1 up, a share of
 * missing spiritual health, charging players magicule for each. applyEffectTick charges for the
 * health heal first and stops early if magicule runs short. It then heals and hands over to
 * healSHP, which charges and heals on its own.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class SlowHealEffect extends TensuraMobEffect {
    public SlowHealEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // Heals 1.0 - 0.1(Amplifier) of the max HP (and of the missing SHP)
        float healMultiplier = 1.0f - 0.1f * amplifier;
        // The share drops by 0.1 per amplifier level and floors at 0. Amplifier 0 heals the full
        // max health, amplifier 3 heals 70%, and amplifier 10 and above heal nothing.
        healMultiplier = Math.max(healMultiplier, 0f);
        if (entity instanceof Player player && player.getHealth() < player.getMaxHealth()) {
            float cost = 100f;
            cost *= 1 + 0.2f * amplifier;
            // The cost is based on current health times the share. At amplifier 2 with 20 health,
            // that is 140 × 20 × 0.8 = 2,240 magicule.
            double neededMagicule = (double) cost * player.getHealth() * healMultiplier;
            double lackedMagicule = LegacySkillHelper.outOfMagiculeStillConsume(player, neededMagicule);
            // A positive result is treated as a shortfall. Returning false then ends the effect,
            // matching the toggled-off message, and nothing is healed on this call.
            if (lackedMagicule > 0) {
                player.displayClientMessage(Component.translatable("tensura.skill.lack_magicule.toggled_off")
                        .setStyle(Style.EMPTY.withColor(ChatFormatting.RED)), false);
                return false;
            }
        }

        if (entity.getHealth() < entity.getMaxHealth())
            entity.heal(entity.getMaxHealth()*healMultiplier);
        healSHP(entity, amplifier);
        return true;
    }

    private void healSHP(LivingEntity entity, int amplifier) {
        // Amplifier 0 never restores spiritual health. This runs even when health is already full.
        if (amplifier >= 1) {
            double SHP = TensuraEPCapability.getSpiritualHealth(entity);
            double maxSHP = entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);

            double lackedSHP = maxSHP - SHP;

            if (lackedSHP > 0) {
                float healMultiplier = 1.0f - 0.1f * amplifier;
                healMultiplier = Math.max(healMultiplier, 0f);
                if (entity instanceof Player player) {
                    float cost = 50f;
                    cost *= 1 + 0.2f * amplifier;
                    // Players pay for the whole missing amount, but only healMultiplier of it is
                    // restored. At amplifier 1 with 10 SHP missing, the cost is 60 per point, so
                    // 600 magicule, and 9 SHP come back.
                    double lackedMagicule = LegacySkillHelper.outOfMagiculeStillConsume(player, (int) (lackedSHP * cost));
                    if (lackedMagicule > 0) {
                        player.displayClientMessage(Component.translatable("tensura.skill.lack_magicule.toggled_off")
                                .setStyle(Style.EMPTY.withColor(ChatFormatting.RED)), false);
                        return;
                    }
                }

                TensuraEPCapability.setSpiritualHealth(entity, Math.min(SHP + lackedSHP*healMultiplier, maxSHP));
            }
        }
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return duration % 10 == 0;
    }
}
