/*
 * Implements a sword that, when a player lands a hit, deals 100 damage to the target and 50 to
 * each nearby non-allied living entity before the vanilla sword hit logic runs. Its static
 * applyEnchants hook engraves five fixed enchantments onto this sword in a hand slot. It mirrors
 * TheAsuraSword, but has no barrier stripping and no teleport, and uses PRIDE where that sword
 * uses WRATH.
 */
package com.github.ixrotro.trnightmare.main.weapon;

import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;
import com.github.ixrotro.trnightmare.compat.tensura.NightmareWeaponCompat;
import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;
import com.github.ixrotro.trnightmare.util.TensuraEnchantmentAccess;

import io.github.manasmods.tensura.enchantment.TensuraEnchantments;

import java.util.List;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.enchantment.Enchantment;

public class TheWorldSword extends SwordItem {
    public TheWorldSword(Tier tier, int attackDamage, float attackSpeed, int magicPower, Item.Properties properties) {
        // The reach helper gets 1 and 1 here, against 2 and 2 for TheAsuraSword.
        super(tier, NightmareWeaponCompat.swordWithExtraReach(tier, attackDamage, attackSpeed, 1, 1, properties));
    }

    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        if (attacker instanceof Player player) {
            DamageSource src = player.damageSources().playerAttack(player);
            target.hurt(src, 100.0F);

            // The box is the attacker's own box grown by six on every side. The target is excluded
            // so it is not hit twice.
            List<LivingEntity> nearby = attacker.level().getEntitiesOfClass(LivingEntity.class, attacker.getBoundingBox().inflate(6.0), e -> e != attacker && e != target && !e.isAlliedTo(attacker));

            for (LivingEntity mob : nearby) {
                // All nearby hits reuse the same player-attack source as the main hit.
                mob.hurt(src, 50.0F);
            }
        }

        return super.hurtEnemy(stack, target, attacker);
    }

    /**
     * Runs only for a TheWorldSword entering a main-hand or off-hand slot. Any enchantment already
     * at level 1 or more is left untouched, so calling this again changes nothing. The levels
     * given are GENESIS_GUARD 2, GODLY 1, GOD_GRADE 2, PRIDE 1 and TSUKUMOGAMI 1.
     */
    public static void applyEnchants(ItemStack toStack, ItemStack fromStack, LivingEntity entity, EquipmentSlot toSlot) {
        if (toSlot.getType() == EquipmentSlot.Type.HAND) {
            if (toStack.getItem() instanceof TheWorldSword) {

                Enchantment enchant1 = TensuraEnchantmentAccess.enchantment(entity.level(), NightmareEngravements.GENESIS_GUARD);
                Enchantment enchant2 = TensuraEnchantmentAccess.enchantment(entity.level(), NightmareEngravements.GODLY);
                Enchantment enchant3 = TensuraEnchantmentAccess.enchantment(entity.level(), NightmareEngravements.GOD_GRADE);
                Enchantment enchant4 = TensuraEnchantmentAccess.enchantment(entity.level(), NightmareEngravements.PRIDE);
                Enchantment enchant5 = TensuraEnchantmentAccess.enchantment(entity.level(), TensuraEnchantments.TSUKUMOGAMI);

                if (TensuraEnchantmentAccess.enchantmentLevel(toStack, enchant1) < 1) {

                    EngravingEnchantment.engrave(toStack, enchant1, 2);

                }

                if (TensuraEnchantmentAccess.enchantmentLevel(toStack, enchant2) < 1) {

                    EngravingEnchantment.engrave(toStack, enchant2, 1);

                }
                if (TensuraEnchantmentAccess.enchantmentLevel(toStack, enchant3) < 1) {

                    EngravingEnchantment.engrave(toStack, enchant3, 2);

                }

                if (TensuraEnchantmentAccess.enchantmentLevel(toStack, enchant4) < 1) {

                    EngravingEnchantment.engrave(toStack, enchant4, 1);

                }
                if (TensuraEnchantmentAccess.enchantmentLevel(toStack, enchant5) < 1) {

                    EngravingEnchantment.engrave(toStack, enchant5, 1);

                }
            }
        }
    }

}
