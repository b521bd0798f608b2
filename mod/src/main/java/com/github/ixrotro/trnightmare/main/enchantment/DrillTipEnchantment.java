/*
 * Makes hits with a stone-breaking tool carrying drill_tip wear down the victim's armor. The
 * registered behavior forwards doAdditionalAttack to the singleton and also reports a constant
 * glint. On attack, the method checks that the target is living and that the stack is correct for
 * stone drops. It then takes 20 durability per level from each damageable armor piece.
 */
package com.github.ixrotro.trnightmare.main.enchantment;

import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehavior;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehaviors;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;
import com.github.ixrotro.trnightmare.compat.tensura.IInherentEngrave;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Blocks;

public final class DrillTipEnchantment implements IInherentEngrave {

    private static final DrillTipEnchantment INSTANCE = new DrillTipEnchantment();

    private DrillTipEnchantment() {}

    static {
        ResourceLocation _id = ResourceLocation.fromNamespaceAndPath("trnightmare", "drill_tip");
        // Runs at class initialization and ties both hooks to the drill_tip id.
        EngravingBehaviors.register(_id, new EngravingBehavior() {
            @Override
            public void doAdditionalAttack(ItemStack stack, LivingEntity attacker, Entity target, int level, float baseDamage) {
                INSTANCE.doAdditionalAttackImpl(stack, attacker, target, level, baseDamage);
            }

            @Override
            public boolean shouldHasFoil(ItemStack stack) {
                return INSTANCE.shouldHasFoilImpl(stack);
            }
        });
    }

    public static Enchantment create() {
        return EngravingEnchantment.create("drill_tip",
                ItemTags.MINING_ENCHANTABLE,
                10,
                EquipmentSlotGroup.MAINHAND);
    }

    /**
     * Always true, so the glint shows on every stack with this engravement.
     */
    private boolean shouldHasFoilImpl(ItemStack stack) {
        return true;
    }

    private void doAdditionalAttackImpl(ItemStack stack, LivingEntity attacker, Entity target, int level, float damage) {
        if (!(target instanceof LivingEntity victim)) return;

        // Only works with a tool that is correct for stone, such as a pickaxe.
        if (!stack.isCorrectToolForDrops(Blocks.STONE.defaultBlockState())) return;

        // Apply durability damage to each armor piece
        int breakAmount = 20 * level;
        // The position within getArmorSlots picks the slot passed to hurtAndBreak, listed feet to
        // head.
        EquipmentSlot[] armorOrder = new EquipmentSlot[]{EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};
        int slotIndex = 0;
        for (ItemStack armor : victim.getArmorSlots()) {
            if (!armor.isEmpty() && armor.isDamageableItem() && slotIndex < armorOrder.length) {
                armor.hurtAndBreak(breakAmount, attacker, armorOrder[slotIndex]);
            }
            // The index advances even for empty or undamageable pieces, so later pieces keep their
            // matching slot. At level 2, each remaining piece loses 40 durability.
            slotIndex++;
        }
    }
}
