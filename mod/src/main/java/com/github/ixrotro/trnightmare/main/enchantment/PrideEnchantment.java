/*
 * Adds bonus damage on hit for the "pride" engraving when the attacker has more EP than the
 * target. The bonus scales with the EP gap and the level, and rises by half again if the attacker
 * has the Pride unique skill. The static block registers both the on-hit handler and an always-on
 * foil for trnightmare:pride. The bonus is dealt as a separate hurt call with a mob-attack source
 * from the attacker.
 */
package com.github.ixrotro.trnightmare.main.enchantment;

import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehavior;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehaviors;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;
import com.github.ixrotro.trnightmare.compat.tensura.IInherentEngrave;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * Pride — on hit: extra damage based on the EP delta between attacker
 * and target. Bigger gap in your favor → bigger burst.
 */
public final class PrideEnchantment implements IInherentEngrave {

    private static final PrideEnchantment INSTANCE = new PrideEnchantment();
    static {
        ResourceLocation _id = ResourceLocation.fromNamespaceAndPath("trnightmare", "pride");
        EngravingBehaviors.register(_id, new EngravingBehavior() {
            @Override public void doAdditionalAttack(ItemStack stack, LivingEntity attacker, Entity target, int level, float baseDamage) {
                INSTANCE.doAdditionalAttackImpl(stack, attacker, target, level, baseDamage);
            }
            @Override public boolean shouldHasFoil(ItemStack stack) {
                return INSTANCE.shouldHasFoilImpl(stack);
            }
        });
    }

    private PrideEnchantment() {}

    public static Enchantment create() {
        return EngravingEnchantment.create("pride", ItemTags.SHARP_WEAPON_ENCHANTABLE, 10, EquipmentSlotGroup.MAINHAND);
    }

    private boolean shouldHasFoilImpl(ItemStack stack) {
        return true;
    }

    private void doAdditionalAttackImpl(ItemStack stack, LivingEntity attacker, Entity target, int level, float baseDamage) {
        if (!(target instanceof LivingEntity victim)) return;
        if (level <= 0) return;

        double attackerEP = TensuraEPCapability.getEP(attacker);
        double targetEP = TensuraEPCapability.getEP(victim);

        double difference = attackerEP - targetEP;
        // When the attacker's EP is equal to or below the target's, no bonus is dealt.
        if (difference <= 0) return;

        // Each 100,000 EP of gap adds 0.025 per level to the multiplier applied to the base
        // damage.
        double multiplier = (difference / 100_000.0) * (0.025 * level);

        double skillMultiplier = 1.0;
        if (SkillUtils.hasSkill(attacker, (ManasSkill) UniqueSkills.PRIDE.get())) {
            skillMultiplier *= 1.5;
        }

        // Example: 500,000 against 100,000 EP at level 2 gives 4 × 0.05 = 0.2, so a 10-damage hit
        // adds 2, or 3 with the Pride skill. The gap has no upper limit, so neither does the
        // bonus.
        float bonusDamage = (float)(baseDamage * multiplier * skillMultiplier);
        victim.hurt(victim.damageSources().mobAttack(attacker), bonusDamage);
    }
}
