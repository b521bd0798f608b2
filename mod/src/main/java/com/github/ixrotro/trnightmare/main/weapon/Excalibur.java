/*
 * Combines a sweeping strike with a barrier breaker. A player's hit deals 100 extra damage to the
 * target and 50 to each non-allied living entity within 6 blocks of the attacker. On the server, a
 * physical hit also zeroes the base MULTILAYER_BARRIER of each struck entity whose barrier is
 * above 0 and plays a shield-break sound. The static applyEnchants keeps flame weapon, god grade
 * and tsukumogami engraved on an Excalibur held in either hand.
 */
package com.github.ixrotro.trnightmare.main.weapon;

import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;
import com.github.ixrotro.trnightmare.compat.tensura.NightmareWeaponCompat;
import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;
import com.github.ixrotro.trnightmare.util.TensuraEnchantmentAccess;

import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.enchantment.TensuraEnchantments;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.enchantment.Enchantment;

public class Excalibur extends SwordItem {


    /**
     * Attack attributes come from NightmareWeaponCompat.swordWithExtraReach rather than
     * SwordItem.createAttributes.
     */
    public Excalibur(Tier tier, int attackDamage, float attackSpeed, int magicPower, Item.Properties itemProperties) {
        super(tier, NightmareWeaponCompat.swordWithExtraReach(tier, attackDamage, attackSpeed, 1.0, 1.0, itemProperties));
    }

    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        if (attacker instanceof Player player) {
            DamageSource src = player.damageSources().playerAttack(player);
            target.hurt(src, 100f);
            // Barrier stripping runs only on the server side, and only when TensuraDamageHelper
            // classes the player-attack source as physical.
            if (!attacker.level().isClientSide() && TensuraDamageHelper.isPhysicalAttack(src)) {
                AttributeInstance barrier = target.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
                // A null attribute means the entity has no barrier at all. A value of 0 or less is
                // left alone and plays no sound.
                if (barrier != null && barrier.getValue() > 0) {
                    barrier.setBaseValue(0);
                    // Passing null as the player sends the sound to every nearby listener, the
                    // attacker included. For the main target, the sound is centred on the
                    // attacker.
                    attacker.level().playSound(
                            null,
                            attacker.getX(), attacker.getY(), attacker.getZ(),
                            SoundEvents.SHIELD_BREAK,
                            SoundSource.PLAYERS,
                            1.0f, 1.0f
                    );
                }
            }
            // The filter excludes the attacker, the main target and allies, so the main target
            // never takes the 50 on top of its 100.
            List<LivingEntity> nearby = attacker.level().getEntitiesOfClass(
                    LivingEntity.class,
                    attacker.getBoundingBox().inflate(6.0),
                    e -> e != attacker && e != target && !e.isAlliedTo(attacker)
            );
            for (LivingEntity e : nearby) {
                e.hurt(src, 50f);
                if (!attacker.level().isClientSide() && TensuraDamageHelper.isPhysicalAttack(src)) {
                    AttributeInstance barrier = e.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
                    if (barrier != null && barrier.getValue() > 0) {
                        barrier.setBaseValue(0);
                        // Here the shield-break sound plays at each broken entity's position
                        // instead of the attacker's.
                        attacker.level().playSound(
                                null,
                                e.getX(), e.getY(), e.getZ(),
                                SoundEvents.SHIELD_BREAK,
                                SoundSource.PLAYERS,
                                1.0f, 1.0f
                        );
                    }
                }
            }
        }
        return super.hurtEnemy(stack, target, attacker);
    }

    public static void applyEnchants(ItemStack newStack, ItemStack oldStack, LivingEntity holder, EquipmentSlot changedSlot) {
        if (changedSlot.getType() == EquipmentSlot.Type.HAND && newStack.getItem() instanceof Excalibur) {
            Enchantment flameWeapon = TensuraEnchantmentAccess.enchantment(holder.level(), NightmareEngravements.FLAME_WEAPON);
            Enchantment godGrade = TensuraEnchantmentAccess.enchantment(holder.level(), NightmareEngravements.GOD_GRADE);
            // flameWeapon1 resolves the same FLAME_WEAPON key as flameWeapon, so its check reads
            // the level the first step left.
            Enchantment flameWeapon1 = TensuraEnchantmentAccess.enchantment(holder.level(), NightmareEngravements.FLAME_WEAPON);
            Enchantment tsukumogami = TensuraEnchantmentAccess.enchantment(holder.level(), TensuraEnchantments.TSUKUMOGAMI);

            // Example: a stack with none of these engravings gets flame weapon at 2, god grade at
            // 1 and tsukumogami at 1. Entries already at 1 or more are not touched.
            if (TensuraEnchantmentAccess.enchantmentLevel(newStack, flameWeapon) < 1) {
                EngravingEnchantment.engrave(newStack, flameWeapon, 2);
            }
            if (TensuraEnchantmentAccess.enchantmentLevel(newStack, godGrade) < 1) {
                EngravingEnchantment.engrave(newStack, godGrade, 1);
            }
            if (TensuraEnchantmentAccess.enchantmentLevel(newStack, flameWeapon1) < 1) {
                EngravingEnchantment.engrave(newStack, flameWeapon1, 1);
            }
            if (TensuraEnchantmentAccess.enchantmentLevel(newStack, tsukumogami) < 1) {
                EngravingEnchantment.engrave(newStack, tsukumogami, 1);
            }
        }
    }
}
