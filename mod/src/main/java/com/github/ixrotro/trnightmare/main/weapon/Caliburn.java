/*
 * Makes a sword that adds heavy bonus damage and keeps a fixed set of engravings on itself. When a
 * player lands a hit, hurtEnemy deals 100 extra damage to the target and 50 to each other
 * non-allied living entity near the attacker, then hands over to the normal sword logic. The
 * static applyEnchants is given the stack moving into a slot and engraves five enchantments at
 * level 1 on a Caliburn entering a hand, adding only the ones it lacks.
 */
package com.github.ixrotro.trnightmare.main.weapon;

import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;
import com.github.ixrotro.trnightmare.compat.tensura.NightmareWeaponCompat;
import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;
import com.github.ixrotro.trnightmare.util.TensuraEnchantmentAccess;

import io.github.manasmods.tensura.enchantment.TensuraEnchantments;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.enchantment.Enchantment;

public class Caliburn extends SwordItem {

    /**
     * The attack attributes come from NightmareWeaponCompat.swordWithExtraReach instead of
     * SwordItem.createAttributes.
     */
    public Caliburn(Tier tier, int attackDamage, float attackSpeed, int magicPower, Item.Properties itemProperties) {
        super(tier, NightmareWeaponCompat.swordWithExtraReach(tier, attackDamage, attackSpeed, 1.0, 1.0, itemProperties));
    }

    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        if (attacker instanceof Player player) {
            DamageSource src = player.damageSources().playerAttack(player);
            // The hit that triggered this call has just started the target's damage cooldown, so
            // the timer is cleared first. Without this, the extra 100 would be mostly absorbed.
            target.invulnerableTime = 0;
            target.hurt(src, 100f);
            // The box is the attacker's bounding box grown by 6 blocks on every side, so range is
            // measured from the attacker. The attacker, the main target and anything allied to the
            // attacker are left out.
            List<LivingEntity> nearby = attacker.level().getEntitiesOfClass(
                    LivingEntity.class,
                    attacker.getBoundingBox().inflate(6.0),
                    e -> e != attacker && e != target && !e.isAlliedTo(attacker)
            );
            for (LivingEntity e : nearby) {
                e.hurt(src, 50f);
            }
        }
        return super.hurtEnemy(stack, target, attacker);
    }

    public static void applyEnchants(ItemStack newStack, ItemStack oldStack, LivingEntity holder, EquipmentSlot changedSlot) {
        // HAND covers both main hand and off hand; any other slot or item returns without touching
        // the stack.
        if (changedSlot.getType() == EquipmentSlot.Type.HAND && newStack.getItem() instanceof Caliburn) {
            Holder<Enchantment> sloth = NightmareEngravements.SLOTH;
            Holder<Enchantment> godGrade = NightmareEngravements.GOD_GRADE;
            Enchantment soulEater = TensuraEnchantmentAccess.enchantment(holder.level(), TensuraEnchantments.SOUL_EATER);
            Enchantment tsukumogami = TensuraEnchantmentAccess.enchantment(holder.level(), TensuraEnchantments.TSUKUMOGAMI);
            Holder<Enchantment> godly = NightmareEngravements.GODLY;

            // Each engraving is added only when its level reads below 1, so equipping the item
            // again leaves any existing level as it is.
            if (TensuraEnchantmentAccess.enchantmentLevel(newStack, sloth) < 1) {
                EngravingEnchantment.engrave(newStack, sloth, 1);
            }
            if (TensuraEnchantmentAccess.enchantmentLevel(newStack, godGrade) < 1) {
                EngravingEnchantment.engrave(newStack, godGrade, 1);
            }
            if (TensuraEnchantmentAccess.enchantmentLevel(newStack, soulEater) < 1) {
                EngravingEnchantment.engrave(newStack, soulEater, 1);
            }
            if (TensuraEnchantmentAccess.enchantmentLevel(newStack, tsukumogami) < 1) {
                EngravingEnchantment.engrave(newStack, tsukumogami, 1);
            }
            if (TensuraEnchantmentAccess.enchantmentLevel(newStack, godly) < 1) {
                EngravingEnchantment.engrave(newStack, godly, 1);
            }
        }
    }
}
