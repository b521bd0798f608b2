/*
 * Slows and weakens an entity while healing it, at a magicule price for players. On every tenth
 * tick of remaining duration, applyEffectTick restores health scaled by a multiplier that drops by
 * 0.1 per amplifier level. It then calls healSHP, which restores missing spiritual health from
 * level 1 up. Both compute the same multiplier and charge players a level-scaled cost before
 * healing. If a player cannot cover the health cost, a red message shows and the tick returns
 * false, which ends the effect; a shortfall in healSHP only skips that spiritual heal.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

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
    private static final ResourceLocation SPEED_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "white_burn/movement_speed");
    private static final ResourceLocation ATTACK_SPEED_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "white_burn/attack_speed");
    private static final ResourceLocation ARMOR_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "white_burn/armor");
    private static final ResourceLocation MINING_ATTACK_SPEED_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "white_burn/mining_attack_speed");

    public WhiteBurnEffect(MobEffectCategory category, int color) {
        super(category, color);
        // The total multipliers scale final values: movement speed ×0.8, attack speed ×0.85 and
        // armor ×0.9.
        addAttributeModifier(Attributes.MOVEMENT_SPEED, SPEED_ID,
                -0.20D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

        addAttributeModifier(Attributes.ATTACK_SPEED, ATTACK_SPEED_ID,
                -0.15D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

        addAttributeModifier(Attributes.ARMOR, ARMOR_ID,
                -0.10D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

        // This flat -0.2 is added before the -15% total multiplier on the same attribute, so with
        // no other modifiers a base of 4.0 becomes (4.0 − 0.2) × 0.85 = 3.23.
        addAttributeModifier(Attributes.ATTACK_SPEED, MINING_ATTACK_SPEED_ID,
                -0.20D, AttributeModifier.Operation.ADD_VALUE);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // Amplifier 0 heals at full strength and amplifier 3 at 0.7; from amplifier 10 up, the
        // clamp below holds the multiplier at 0 instead of letting it go negative.
        float healMultiplier = 1.0f - (0.10f * amplifier);
        healMultiplier = Math.max(healMultiplier, 0.0f);
        // Only players who are missing health pay; other entities heal without cost.
        if (entity instanceof Player player && entity.getHealth() < entity.getMaxHealth()) {
            float cost = 80f * (1.0f + 0.20f * amplifier);
            // The price scales with current health, not with the amount missing: at amplifier 1
            // the cost is 96, so health 10 × multiplier 0.9 needs 864.
            double neededMagicule = cost * entity.getHealth() * healMultiplier;
            double lackedMagicule = LegacySkillHelper.outOfMagiculeStillConsume(player, neededMagicule);
            if(lackedMagicule > 0){
                player.displayClientMessage(Component.translatable("tensura.skill.lack_magicule.toggled_off").setStyle(Style.EMPTY.withColor(ChatFormatting.RED)), false);
                // Returning false ends the effect, so the health and spiritual heals below are
                // skipped.
                return false;
            }
        }
        if (entity.getHealth() < entity.getMaxHealth()) {
            // Heals a share of max health rather than of the gap, and heal stops at max: with max
            // 20 and multiplier 0.9 this asks for 18.
            entity.heal(entity.getMaxHealth() * healMultiplier);
        }
        // Runs even when health is full, since spiritual health is tracked separately.
        healSHP(entity, amplifier);
        // From amplifier 1, each applied tick also stops sprinting.
        if (entity.isSprinting() && amplifier >= 1) entity.setSprinting(false);

        return true;
    }

    // From amplifier 1 on, also restores missing spiritual health; players pay for it in magicule.
    private void healSHP(LivingEntity entity, int amplifier) {
        // Level 0 skips spiritual healing, and a full pool returns before any charge.
        if (amplifier < 1) return;
        double shp = TensuraEPCapability.getSpiritualHealth(entity);
        double maxSHP = entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        double missingSHP = maxSHP - shp;
        if (missingSHP <= 0) return;

        float healMultiplier = 1.0f - (0.10f * amplifier);
        healMultiplier = Math.max(healMultiplier, 0.0f);


        if (entity instanceof Player player) {
            float cost = 40f * (1.0f + 0.20f * amplifier);
            // The price covers the whole gap and is truncated to an int: at amplifier 1, 12.5
            // missing × 48 = 600.
            double lackedMagicule = LegacySkillHelper.outOfMagiculeStillConsume(player, (int) (missingSHP * cost));
            if(lackedMagicule > 0){
                player.displayClientMessage(Component.translatable("tensura.skill.lack_magicule.toggled_off").setStyle(Style.EMPTY.withColor(ChatFormatting.RED)), false);
                // A shortfall skips only this heal; the caller still returns true, so the effect
                // stays.
                return;
            }
        }
        // Restores the scaled share of the gap, capped at the maximum.
        TensuraEPCapability.setSpiritualHealth(entity,
                Math.min(shp + (missingSHP * healMultiplier), maxSHP));
    }

    /**
     * Both the health charge and healSHP run only when the remaining duration is a multiple of 10.
     */
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return duration % 10 == 0;
    }
}
