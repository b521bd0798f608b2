/*
 * Defines a scythe item on a scythe template with fixed extra constructor values. When a player
 * attacks, it deals its m_43299_ damage to the target once more and heals the player for half of
 * the health the target actually lost, then defers to the parent. A static helper engraves five
 * enchantments onto a stack of this item when the slot type is a hand.
 */
package com.github.ixrotro.trnightmare.main.weapon;

import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;
import com.github.manasmods.tensura.enchantment.EngravingEnchantment;
import com.github.manasmods.tensura.item.templates.custom.SimpleScytheItem;
import com.github.manasmods.tensura.registry.enchantment.TensuraEnchantments;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.enchantment.Enchantment;

public class NodensScythe extends SimpleScytheItem {
    public NodensScythe(Tier tier, int attackDamage, float attackSpeed, int magicPower, Item.Properties properties) {
        // Two template values are derived from the inputs. For example, attackDamage 10 and
        // attackSpeed -2.4 pass 9 and -2.6.
        super(tier, attackDamage, attackSpeed, 2.0, 0.1, 1.5, attackDamage - 1, attackSpeed - 0.2F, 100.0, 50.0, properties);
    }

    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        float baseDamage = this.m_43299_();
        float damageDealt = baseDamage;
        if (attacker instanceof Player) {
            Player player = (Player)attacker;
            float before = target.m_21223_();
            target.f_19802_ = 0;
            // The field is zeroed right before the extra hit, and the hit's boolean result decides
            // whether any healing happens.
            boolean hurt = target.m_6469_(DamageSource.m_19344_(player), baseDamage);
            if (hurt) {
                // Heal the wielder for half the damage actually dealt
                damageDealt = before - target.m_21223_();
                float healingAmount = damageDealt * 0.5F;
                // No heal is applied when the player is already at maximum health.
                if (player.m_21223_() < player.m_21233_()) {
                    player.m_5634_(healingAmount);
                }
            }
        }
        return super.m_7579_(stack, target, attacker);
    }

    /**
     * GENESIS_GUARD, DARKNESS_WEAPON and GENESIS_GRADE go on at level 2, and TSUKUMOGAMI and
     * SOUL_EATER at level 1. Each is skipped once its level reaches 1.
     */
    public static void applyEnchants(ItemStack toStack, ItemStack fromStack, LivingEntity entity, EquipmentSlot toSlot) {
        if (toSlot.m_20743_() == EquipmentSlot.Type.HAND && toStack.m_41720_() instanceof NodensScythe) {
            Enchantment enchant1 = (Enchantment)NightmareEngravements.GENESIS_GUARD.get();
            Enchantment enchant2 = (Enchantment)TensuraEnchantments.TSUKUMOGAMI.get();
            Enchantment enchant3 = (Enchantment)NightmareEngravements.DARKNESS_WEAPON.get();
            Enchantment enchant4 = (Enchantment)TensuraEnchantments.SOUL_EATER.get();
            Enchantment enchant5 = (Enchantment)NightmareEngravements.GENESIS_GRADE.get();
            if (toStack.getEnchantmentLevel(enchant1) < 1) {
                EngravingEnchantment.engrave(toStack, enchant1, 2);
            }
            if (toStack.getEnchantmentLevel(enchant2) < 1) {
                EngravingEnchantment.engrave(toStack, enchant2, 1);
            }
            if (toStack.getEnchantmentLevel(enchant3) < 1) {
                EngravingEnchantment.engrave(toStack, enchant3, 2);
            }
            if (toStack.getEnchantmentLevel(enchant4) < 1) {
                EngravingEnchantment.engrave(toStack, enchant4, 1);
            }
            if (toStack.getEnchantmentLevel(enchant5) < 1) {
                EngravingEnchantment.engrave(toStack, enchant5, 2);
            }
        }
    }
}
