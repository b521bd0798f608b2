package com.github.ixrotro.trnightmare.main.enchantment;

import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehavior;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehaviors;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;
import com.github.ixrotro.trnightmare.compat.tensura.IInherentEngrave;

import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * The Sloth engraving.
 *
 * On every melee hit, applies Drowsiness to the target, escalating
 * the level on each consecutive hit up to a cap.
 */
public final class SlothEnchantment implements IInherentEngrave {

    private static final SlothEnchantment INSTANCE = new SlothEnchantment();

    static {
        ResourceLocation _id = ResourceLocation.fromNamespaceAndPath(
                "trnightmare", "sloth");
        // Registered when the class is first initialized, such as by create(). The id path matches
        // the name create() uses.
        EngravingBehaviors.register(_id, new EngravingBehavior() {
            @Override
            public void doAdditionalAttack(ItemStack stack, LivingEntity attacker,
                                           Entity target, int level, float baseDamage) {
                SlothEnchantment.INSTANCE.doAdditionalAttackImpl(stack, attacker, target, level, baseDamage);
            }
            @Override
            public boolean shouldHasFoil(ItemStack stack) {
                return INSTANCE.shouldHasFoilImpl(stack);
            }
        });
    }

    private SlothEnchantment() {
    }

    public static Enchantment create() {
        return EngravingEnchantment.create("sloth", ItemTags.SHARP_WEAPON_ENCHANTABLE, 10, EquipmentSlotGroup.MAINHAND);
    }

    private void doAdditionalAttackImpl(ItemStack stack, LivingEntity attacker,
                                        Entity target, int level, float damage) {
        // Only living targets can carry Drowsiness, so other targets are ignored.
        if (!(target instanceof LivingEntity living)) return;

        // Sloth cap, raising to 20 once the user has the
        // Sloth unique skill.
        int maxAmplifier = 10;
        if (SkillUtils.hasSkill(attacker, UniqueSkills.SLOTH.get())) {
            maxAmplifier = 20;
        }

        // Escalate Drowsiness on the target up to the cap.
        MobEffectInstance current = living.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS));
        // This is 0 when the target has no Drowsiness yet, and otherwise its current amplifier.
        int currentLevel = current != null ? current.getAmplifier() : 0;
        // The applied amplifier never goes above maxAmplifier. With no effect yet, min(1, 10)
        // gives amplifier 1. At amplifier 9 with cap 10, min(10, 10) gives 10.
        int finalLevel = Math.min(currentLevel + 1, maxAmplifier);
        // 200 ticks is 10 seconds. Each hit reapplies the effect, so a target hit again before it
        // expires keeps it. Ambient is false, and particles and icon are shown.
        living.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS), 200, finalLevel, false, true, true));
    }

    private boolean shouldHasFoilImpl(ItemStack stack) {
        return true;
    }
}
