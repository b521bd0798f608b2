/*
 * Defines a sword item that gives a fixed set of main-hand attribute modifiers, built once in the
 * constructor. When a player attacks with it, it deals extra damage to the target and to nearby
 * living entities that pass a filter. On each of those it resets a positive barrier attribute,
 * when the level check allows. A static helper engraves a fixed list of enchantments onto a stack
 * of this item. It does so when the slot type is a hand and each enchantment is still below level
 * 1. Of its parameters, only the target stack and the slot are read.
 */
package com.github.ixrotro.trnightmare.main.weapon;

import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;
import com.github.manasmods.tensura.enchantment.EngravingEnchantment;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;
import com.github.manasmods.tensura.registry.enchantment.TensuraEnchantments;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.UUID;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraftforge.common.ForgeMod;

public class Excalibur extends SwordItem {
    /**
     * Built once per item instance and shared by every stack. It holds the constructor's raw
     * attackDamage and attackSpeed as additions, plus 1.0 of reach.
     */
    private final Multimap<Attribute, AttributeModifier> customModifiers;

    public Excalibur(Tier tier, int attackDamage, float attackSpeed, int magicPower, Item.Properties properties) {
        super(tier, attackDamage, attackSpeed, properties);
        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
        // Only the damage modifier has a fixed identifier. The speed and reach modifiers get a
        // fresh random identifier each time an instance is constructed.
        builder.put(Attributes.f_22281_, new AttributeModifier(UUID.fromString("FA233E1C-4180-4865-B01B-BCCE9785ACA3"), "Weapon modifier", attackDamage, AttributeModifier.Operation.ADDITION));
        builder.put(Attributes.f_22283_, new AttributeModifier(UUID.randomUUID(), "Weapon modifier", attackSpeed, AttributeModifier.Operation.ADDITION));
        builder.put((Attribute) ForgeMod.REACH_DISTANCE.get(), new AttributeModifier(UUID.randomUUID(), "Weapon reach", 1.0D, AttributeModifier.Operation.ADDITION));
        this.customModifiers = builder.build();
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        // Every slot other than the main hand falls back to the parent's modifiers.
        return (slot == EquipmentSlot.MAINHAND) ? this.customModifiers : super.getAttributeModifiers(slot, stack);
    }

    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // A non-player attacker gets only the parent behaviour. A player adds 100 damage to the
        // target on top of the parent's handling.
        if (attacker instanceof Player) {
            Player player = (Player) attacker;
            target.m_6469_(DamageSource.m_19344_(player), 100.0F);
            // Physical hits strip any barrier the target has
            if (!attacker.m_9236_().m_5776_() && DamageSourceHelper.isPhysicalAttack(DamageSource.m_19344_(player))) {
                AttributeInstance barrier = target.m_21051_((Attribute)TensuraAttributeRegistry.BARRIER.get());
                // The sound plays only when the attribute exists and reads above zero, so a target
                // with no barrier is left alone and stays silent.
                if (barrier != null && barrier.m_22135_() > 0.0D) {
                    barrier.m_22100_(0.0D);
                    attacker.m_9236_().m_6263_(null, attacker.m_20185_(), attacker.m_20186_(), attacker.m_20189_(), SoundEvents.f_12347_, SoundSource.PLAYERS, 1.0F, 1.0F);
                }
            }
            // Sweep damage to every non-allied entity within 6 blocks
            List<LivingEntity> nearby = attacker.m_9236_().m_6443_(LivingEntity.class, attacker.m_20191_().m_82400_(6.0D), e -> (e != attacker && e != target && !e.m_7307_(attacker)));
            // Each entity that passes the filter takes 50 damage, whatever its distance within the
            // box. The attacker and the main target are excluded, so the target is not hit twice.
            for (LivingEntity mob : nearby) {
                mob.m_6469_(DamageSource.m_19344_(player), 50.0F);
                if (!attacker.m_9236_().m_5776_() && DamageSourceHelper.isPhysicalAttack(DamageSource.m_19344_(player))) {
                    AttributeInstance barrier = mob.m_21051_((Attribute)TensuraAttributeRegistry.BARRIER.get());
                    if (barrier != null && barrier.m_22135_() > 0.0D) {
                        barrier.m_22100_(0.0D);
                        // The sound comes from each mob's own position, not the attacker's.
                        attacker.m_9236_().m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), SoundEvents.f_12347_, SoundSource.PLAYERS, 1.0F, 1.0F);
                    }
                }
            }
        }
        // The boolean result always comes from the parent, after all the extra damage.
        return super.m_7579_(stack, target, attacker);
    }

    /**
     * Each enchantment is engraved only while its level is below 1, so repeat calls leave engraved
     * stacks unchanged. The first enchantment goes on at level 2, the rest at level 1.
     */
    public static void applyEnchants(ItemStack toStack, ItemStack fromStack, LivingEntity entity, EquipmentSlot toSlot) {
        if (toSlot.m_20743_() == EquipmentSlot.Type.HAND && toStack.m_41720_() instanceof Excalibur) {
            Enchantment enchant1 = (Enchantment) NightmareEngravements.FLAME_WEAPON.get();
            Enchantment enchant2 = (Enchantment) NightmareEngravements.GOD_GRADE.get();
            Enchantment enchant3 = (Enchantment) NightmareEngravements.FLAME_WEAPON.get();
            Enchantment enchant4 = (Enchantment) TensuraEnchantments.TSUKUMOGAMI.get();
            if (toStack.getEnchantmentLevel(enchant1) < 1) {
                EngravingEnchantment.engrave(toStack, enchant1, 2);
            }
            if (toStack.getEnchantmentLevel(enchant2) < 1) {
                EngravingEnchantment.engrave(toStack, enchant2, 1);
            }
            if (toStack.getEnchantmentLevel(enchant3) < 1) {
                EngravingEnchantment.engrave(toStack, enchant3, 1);
            }
            if (toStack.getEnchantmentLevel(enchant4) < 1) {
                EngravingEnchantment.engrave(toStack, enchant4, 1);
            }
        }
    }
}
