/*
 * Implements a two-handed sword that, when a player lands a hit, deals 100 damage to the target
 * and 50 to each non-allied living entity within six blocks of the attacker before the parent hit
 * logic runs. Its static applyEnchants hook engraves five enchantments at level 1 onto this sword
 * in a hand slot, adding only those that are missing.
 */
package com.github.ixrotro.trnightmare.main.weapon;

import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;
import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;
import com.github.ixrotro.trnightmare.util.TensuraEnchantmentAccess;

import io.github.manasmods.tensura.enchantment.TensuraEnchantments;
import io.github.manasmods.tensura.item.weapon.TwoHandedSwordItem;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.enchantment.Enchantment;

public class ark extends TwoHandedSwordItem {

    public ark(Tier tier, int attackDamage, float attackSpeed, int magicPower, Item.Properties properties) {
        // The second stat group is derived from the first, with damage one lower but clamped at
        // zero and speed 0.2 lower. For example, attackDamage 5 and attackSpeed -2.4 give 4 and
        // -2.6, and attackDamage 0 gives 0 rather than -1.
        super(tier, attackDamage, attackSpeed, 1, 0.25, 0, 0, Math.max(0, attackDamage - 1), attackSpeed - 0.2f, 1, 0.25, 0, 0, properties);
    }

    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        if (attacker instanceof Player player) {
            DamageSource src = player.damageSources().playerAttack(player);
            target.hurt(src, 100.0F);
            // The target is excluded from the search so it takes only the 100 hit. The same source
            // is reused for the 50-point hits.
            List<LivingEntity> nearby = attacker.level().getEntitiesOfClass(LivingEntity.class, attacker.getBoundingBox().inflate(6.0), e -> e != attacker && e != target && !e.isAlliedTo(attacker));
            for (LivingEntity mob : nearby) mob.hurt(src, 50.0F);

        }

        return super.hurtEnemy(stack, target, attacker);
    }

    /**
     * Only an ark entering a main-hand or off-hand slot is changed. JUSTICE, GOD_GRADE and
     * GENESIS_GUARD are used as holders directly, while HOLY_WEAPON and TSUKUMOGAMI are resolved
     * through the entity's level. An enchantment already at level 1 or more is kept as it is.
     */
    public static void applyEnchants(ItemStack toStack, ItemStack fromStack, LivingEntity entity, EquipmentSlot toSlot) {
        if (toSlot.getType() == EquipmentSlot.Type.HAND) {
            if (toStack.getItem() instanceof ark) {

                Holder<Enchantment> enchant1 = NightmareEngravements.JUSTICE;
                Holder<Enchantment> enchant2 = NightmareEngravements.GOD_GRADE;
                Enchantment enchant3 = TensuraEnchantmentAccess.enchantment(entity.level(), TensuraEnchantments.HOLY_WEAPON);
                Enchantment enchant4 = TensuraEnchantmentAccess.enchantment(entity.level(), TensuraEnchantments.TSUKUMOGAMI);
                Holder<Enchantment> enchant5 = NightmareEngravements.GENESIS_GUARD;

                if (TensuraEnchantmentAccess.enchantmentLevel(toStack, enchant1) < 1) {
                    EngravingEnchantment.engrave(toStack, enchant1, 1);
                }
                if (TensuraEnchantmentAccess.enchantmentLevel(toStack, enchant2) < 1) {
                    EngravingEnchantment.engrave(toStack, enchant2, 1);
                }
                if (TensuraEnchantmentAccess.enchantmentLevel(toStack, enchant3) < 1) {
                    EngravingEnchantment.engrave(toStack, enchant3, 1);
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
