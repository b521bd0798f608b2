/*
 * Slow Heal restores a share of max health every 20 ticks, and from amplifier 1 also a share of
 * missing spiritual health. Players pay magicule for each part. A shortfall on the health part
 * ends the effect, while a shortfall on the spiritual part skips only that restore.
 */
package com.github.ixrotro.trnightmare.effect;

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
        // A higher amplifier heals a smaller share: amplifier 0 gives 0.02, amplifier 1 gives
        // 0.01, and from amplifier 19 onward the 0.001 floor applies.
        float healMultiplier = 0.02F / (1 + amplifier);
        healMultiplier = Math.max(healMultiplier,0.001F);
        if (entity instanceof Player player && player.getHealth() < player.getMaxHealth()) {
            float cost = 100;
            cost *= 1+0.2f*amplifier;
            // The charge scales with current health, not missing health, and is taken only below
            // full health. Example: amplifier 1 at 20 health costs 120 × 20 × 0.01 = 24.
            double neededMagicule = (double) cost*player.getHealth()*healMultiplier;
            // A positive return is treated as not enough magicule for this tick.
            double lackedMagicule = LegacySkillHelper.outOfMagiculeStillConsume(player, neededMagicule);
            if (lackedMagicule > 0) {
                player.displayClientMessage(Component.translatable("tensura.skill.lack_magicule.toggled_off").setStyle(Style.EMPTY.withColor(ChatFormatting.RED)), false);
                // Returning false removes the effect, so a player who cannot pay loses it
                // entirely.
                return false;
            }
        }
        // Non-players reach this line without any cost. Players reach it only after paying, or
        // when already at full health, in which case no heal is applied.
        if (entity.getHealth() < entity.getMaxHealth()) entity.heal(entity.getMaxHealth() * healMultiplier);
        healSHP(entity, amplifier);
        return true;
    }

    private void healSHP(LivingEntity entity, int amplifier){
        // Spiritual health is restored only at amplifier 1 or higher, and only when some is
        // missing.
        if (amplifier >= 1) {
            double SHP = TensuraEPCapability.getSpiritualHealth(entity);
            double maxSHP = entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
            double lackedSHP = maxSHP - SHP;
            if (lackedSHP > 0) {
                float healMultiplier = 0.02F / (1 + amplifier);
                healMultiplier = Math.max(healMultiplier, 0.001F);
                if (entity instanceof Player player) {
                    float cost = 50;
                    cost *= 1 + 0.2f * amplifier;
                    // The charge is based on all missing spiritual health, even though only a
                    // share is restored. For example, at amplifier 1 with 10 missing, the cost is
                    // (int)(10 × 60) = 600 for a 0.1 restore.
                    double lackedMagicule = LegacySkillHelper.outOfMagiculeStillConsume(player,(int)(lackedSHP * cost));
                    if (lackedMagicule > 0) {
                        player.displayClientMessage(Component.translatable("tensura.skill.lack_magicule.toggled_off").setStyle(Style.EMPTY.withColor(ChatFormatting.RED)), false);
                        return;
                    }
                }
                // The result is capped at max spiritual health.
                TensuraEPCapability.setSpiritualHealth(entity, Math.min(SHP + lackedSHP * healMultiplier, maxSHP));
            }
        }
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return duration % 20 == 0;
    }
}
