/*
 * Implements a sword that, when a player lands a hit, deals 100 damage to the target and 50 to
 * nearby non-allied living entities, clears their multilayer barrier on the server for physical
 * attacks, and then teleports the player onto the target. The vanilla sword hit logic runs last.
 * The static applyEnchants hook, called from outside with the destination slot and stack, engraves
 * five fixed enchantments onto this sword in a hand slot. The two methods share no state.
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

public class TheAsuraSword extends SwordItem {
    public TheAsuraSword(Tier tier, int attackDamage, float attackSpeed, int magicPower, Item.Properties properties) {
        // Properties come from NightmareWeaponCompat.swordWithExtraReach with the values 2 and 2,
        // while TheWorldSword passes 1 and 1 to the same helper.
        super(tier, NightmareWeaponCompat.swordWithExtraReach(tier, attackDamage, attackSpeed, 2, 2, properties));
    }

    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        if (attacker instanceof Player player) {
            // One player-attack source is built here and reused for the target and every nearby
            // hit, so the physical-attack check gives the same answer on each pass.
            DamageSource src = player.damageSources().playerAttack(player);
            target.hurt(src, 100.0F);
            // Barrier stripping happens only on the server. The sound is passed a null player, so
            // no listener is excluded from hearing it.
            if (!attacker.level().isClientSide() && TensuraDamageHelper.isPhysicalAttack(src)) {
                AttributeInstance barrier = target.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
                // Entities without the attribute, or whose barrier is already at zero, are
                // skipped, so the shield-break sound plays only when a barrier was present.
                if (barrier != null && barrier.getValue() > 0.0) {
                    barrier.setBaseValue(0.0);
                    attacker.level().playSound(null, attacker.getX(), attacker.getY(), attacker.getZ(),
                            SoundEvents.SHIELD_BREAK, SoundSource.PLAYERS, 1.0F, 1.0F);
                }
            }

            // inflate(6.0) grows the attacker's box by six on each side, so a box 0.6 wide becomes
            // 12.6 wide. The filter leaves out the target, so it takes only the 100 hit and not
            // another 50.
            List<LivingEntity> nearby = attacker.level().getEntitiesOfClass(LivingEntity.class, attacker.getBoundingBox().inflate(6.0), e -> e != attacker && e != target && !e.isAlliedTo(attacker));
            for (LivingEntity mob : nearby) {
                mob.hurt(src, 50.0F);
                if (!attacker.level().isClientSide() && TensuraDamageHelper.isPhysicalAttack(src)) {
                    AttributeInstance barrier = mob.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
                    if (barrier != null && barrier.getValue() > 0.0) {
                        barrier.setBaseValue(0.0);
                        attacker.level().playSound(null, mob.getX(), mob.getY(), mob.getZ(),
                                SoundEvents.SHIELD_BREAK, SoundSource.PLAYERS, 1.0F, 1.0F);
                    }
                }
            }

            // The teleport comes after the area damage, so the six-block search is centred on the
            // spot the attacker swung from.
            if (!attacker.level().isClientSide()) {
                attacker.teleportTo(target.getX(), target.getY(), target.getZ());
                attacker.level().playSound(null, target.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        }
        return super.hurtEnemy(stack, target, attacker);
    }


    /**
     * Acts only on a TheAsuraSword going into a main-hand or off-hand slot. Each enchantment is
     * engraved only if its current level is below 1, so repeat calls add nothing and an existing
     * level is kept. For example, a stack with GODLY 3 and no GENESIS_GUARD keeps GODLY 3 and
     * gains GENESIS_GUARD 2.
     */
    public static void applyEnchants(ItemStack toStack, ItemStack fromStack, LivingEntity entity, EquipmentSlot toSlot) {
        if (toSlot.getType() == EquipmentSlot.Type.HAND) {
            if (toStack.getItem() instanceof TheAsuraSword) {

                Enchantment enchant1 = TensuraEnchantmentAccess.enchantment(entity.level(), NightmareEngravements.GENESIS_GUARD);
                Enchantment enchant2 = TensuraEnchantmentAccess.enchantment(entity.level(), NightmareEngravements.GODLY);
                Enchantment enchant3 = TensuraEnchantmentAccess.enchantment(entity.level(), NightmareEngravements.GOD_GRADE);
                Enchantment enchant4 = TensuraEnchantmentAccess.enchantment(entity.level(), NightmareEngravements.WRATH);
                Enchantment enchant5 = TensuraEnchantmentAccess.enchantment(entity.level(), TensuraEnchantments.TSUKUMOGAMI);

                // Engraving levels are GENESIS_GUARD 2, GODLY 1, GOD_GRADE 2, WRATH 1 and
                // TSUKUMOGAMI 1.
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
