package com.github.ixrotro.trnightmare.main.weapon;

import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;
import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;
import com.github.ixrotro.trnightmare.util.TensuraEnchantmentAccess;

import io.github.manasmods.tensura.enchantment.TensuraEnchantments;
import io.github.manasmods.tensura.item.weapon.SimpleScytheItem;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * Nodens' Scythe — a powerful scythe with 50% lifesteal on player attacks.
 * <p>
 * Drains half the damage dealt as healing to the wielder.
 */
public class NodensScythe extends SimpleScytheItem {

    /** Creates Nodens' Scythe with custom stats. */
    public NodensScythe(Tier tier, int damageBonus, float speedBonus, int magicPower, Properties properties) {
        // magicPower is not passed on. The second stat pair is one lower in damage, clamped at 0,
        // and 0.2 lower in speed (damageBonus 5 gives 4, and 0 stays 0).
        super(tier, damageBonus, speedBonus, 2.0D, 0.75D, 50f, 0.0D, Math.max(0, damageBonus - 1), speedBonus - 0.2F, 2.0D, 0.5D, 50f, 0.0D, properties);
    }

    /**
     * Hurts the enemy and drains half the damage dealt as lifesteal to the attacker.
     * <p>
     * Only applies to player attackers. Server-side only.
     *
     * @param stack   the scythe item stack
     * @param target  the attacked entity
     * @param attacker the attacking entity
     * @return the result of the default hit handling
     */
    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // Health is sampled around the scythe's own hit, so only health lost to that hit counts
        // toward lifesteal.
        float beforeDamage = target.getHealth();
        boolean onHit = super.hurtEnemy(stack, target, attacker);
        if (attacker instanceof Player player) {
            if (!player.level().isClientSide()) {
                target.invulnerableTime = 0;
                target.hurt(player.damageSources().playerAttack(player), getAttackDamage());
                float hpDelta = beforeDamage - target.getHealth();
                // No healing when the call removed no health, or when the target's health went up.
                if (hpDelta <= 0) return onHit;
                if (player.getHealth() < player.getMaxHealth()) {
                    // Heals half of the health removed: 12 lost heals 6. Nothing is done when the
                    // player is already at full health.
                    player.heal(hpDelta * 0.5f);
                }
            }
        }
        return onHit;
    }

    /**
     * Engraves Nodens' Scythe with its missing engravements when it is put into a hand slot.
     */
    public static void applyEnchants(ItemStack now, ItemStack fromStack, LivingEntity livingEntity, EquipmentSlot slotType) {
        // Only hand slots trigger engraving; armour and other slots are ignored.
        if (slotType.getType() != EquipmentSlot.Type.HAND) return;
        if (!(now.getItem() instanceof NodensScythe)) return;

        Enchantment guard = TensuraEnchantmentAccess.enchantment(livingEntity.level(), NightmareEngravements.GENESIS_GUARD);
        Enchantment tsukumogami = TensuraEnchantmentAccess.enchantment(livingEntity.level(), TensuraEnchantments.TSUKUMOGAMI);
        Enchantment darkness_weapon = TensuraEnchantmentAccess.enchantment(livingEntity.level(), NightmareEngravements.DARKNESS_WEAPON);
        Enchantment soul_eater = TensuraEnchantmentAccess.enchantment(livingEntity.level(), TensuraEnchantments.SOUL_EATER);
        Enchantment grade = TensuraEnchantmentAccess.enchantment(livingEntity.level(), NightmareEngravements.GENESIS_GRADE);

        // Each engraving is added only when its level is below 1, so equipping the scythe again
        // does not engrave it again.
        if (TensuraEnchantmentAccess.enchantmentLevel(now, guard) < 1)
            EngravingEnchantment.engrave(now, guard, 2);
        if (TensuraEnchantmentAccess.enchantmentLevel(now, tsukumogami) < 1)
            EngravingEnchantment.engrave(now, tsukumogami, 1);
        if (TensuraEnchantmentAccess.enchantmentLevel(now, darkness_weapon) < 1)
            EngravingEnchantment.engrave(now, darkness_weapon, 2);
        if (TensuraEnchantmentAccess.enchantmentLevel(now, soul_eater) < 1)
            EngravingEnchantment.engrave(now, soul_eater, 1);
        if (TensuraEnchantmentAccess.enchantmentLevel(now, grade) < 1)
            EngravingEnchantment.engrave(now, grade, 2);
    }
}
