/*
 * Slows the holder and weakens its attack speed and armor through four attribute modifiers. Every
 * tenth tick of remaining duration, on the server, it heals health and then, from amplifier 1 up,
 * spiritual health. Both heals shrink by 10% per amplifier level, and players pay magicules first.
 * A player who cannot pay the health charge gets a red message and the tick returns false, which
 * ends the effect.
 */
package com.github.ixrotro.trnightmare.effect;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public class WhiteBurnEffect extends TensuraMobEffect {
    private static final ResourceLocation SPEED_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "white_burn/movement_speed");
    private static final ResourceLocation ATTACK_SPEED_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "white_burn/attack_speed");
    private static final ResourceLocation ARMOR_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "white_burn/armor");
    private static final ResourceLocation MINING_ATTACK_SPEED_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "white_burn/mining_attack_speed");

    public WhiteBurnEffect(MobEffectCategory mobEffectCategory, int color) {
        super(mobEffectCategory, color);
        this.addAttributeModifier(Attributes.MOVEMENT_SPEED, SPEED_ID, -0.2, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        this.addAttributeModifier(Attributes.ATTACK_SPEED, ATTACK_SPEED_ID, -0.15, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        this.addAttributeModifier(Attributes.ARMOR, ARMOR_ID, -0.1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // A second attack-speed modifier under its own id: a flat -0.2 on top of the -15% total
        // multiplier above.
        this.addAttributeModifier(Attributes.ATTACK_SPEED, MINING_ATTACK_SPEED_ID, -0.2, AttributeModifier.Operation.ADD_VALUE);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // Healing and magicule charges run only on the server.
        if(entity.level().isClientSide()) return true;
        var healMultiplier = 1f - 0.1f * amplifier;
        healMultiplier = Math.max(healMultiplier, 0.0f);
        if (entity instanceof Player player && entity.getHealth() < entity.getMaxHealth()) {
            // Charge scales with the player's current health. At amplifier 2 the cost is 80 * 1.4
            // = 112, so at 10 health with multiplier 0.8 the need is 896.
            var cost = 80f * (1f + 0.2f * amplifier);
            double neededMagicule = cost * player.getHealth() * healMultiplier;
            var lackedMagicule = LegacySkillHelper.outOfMagiculeStillConsume(player, neededMagicule);
            if (lackedMagicule > 0) {
                player.displayClientMessage(Component.translatable("tensura.skill.lack_magicule.toggled_off").setStyle(Style.EMPTY.withColor(ChatFormatting.RED)), false);
                // Returning here also skips the health heal, the spiritual heal and the sprint
                // stop.
                return false;
            }
        }
        if (entity.getHealth() < entity.getMaxHealth()) {
            // Heals a fraction of max health, not of the missing amount: at 20 max health and
            // amplifier 2 that is 16. Non-players pay nothing.
            entity.heal(entity.getMaxHealth() * healMultiplier);
        }
        healSHP(entity, amplifier);
        if(entity.isSprinting() && amplifier >= 1) entity.setSprinting(false);
        return true;
    }
    private void healSHP(LivingEntity entity, int amplifier){
        if (amplifier >= 1) {
            var shp = TensuraEPCapability.getSpiritualHealth(entity);
            var maxSHP = entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
            var lackedShp = maxSHP - shp;
            if (lackedShp > 0) {
                var healMultiplier = 1f - 0.1f * amplifier;
                healMultiplier = Math.max(healMultiplier, 0.0f);
                if (entity instanceof Player player) {
                    var cost = 40f * (1f + 0.2f * amplifier);
                    // Charge is per missing point, truncated to int. Amplifier 1 gives a cost of
                    // 48, so 5 missing points cost 240 and restore 4.5.
                    var lackedMagicule = LegacySkillHelper.outOfMagiculeStillConsume(player, (int) (lackedShp * cost));
                    if (lackedMagicule > 0) {
                        player.displayClientMessage(Component.translatable("tensura.skill.lack_magicule.toggled_off").setStyle(Style.EMPTY.withColor(ChatFormatting.RED)), false);
                        // Skips only the spiritual heal; the effect stays.
                        return;
                    }
                }
                TensuraEPCapability.setSpiritualHealth(entity, Math.min(shp + lackedShp * healMultiplier, maxSHP));
            }
        }
    }
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Runs when remaining duration is a multiple of 10.
        return duration % 10 == 0;
    }
}
