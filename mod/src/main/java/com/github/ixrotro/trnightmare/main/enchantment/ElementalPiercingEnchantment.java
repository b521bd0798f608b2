/*
 * Marks struck living targets with a countdown kept in their persistent data. On each hit,
 * doAdditionalAttack writes 100 under NullifyElementalResistance. onTick is subscribed to every
 * entity's post-tick and counts that value down, removing the key when it runs out. The singleton
 * is registered under the elemental_pierce id, and create() defines the enchantment for sharp
 * main-hand weapons.
 */
package com.github.ixrotro.trnightmare.main.enchantment;

import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehavior;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingBehaviors;
import com.github.ixrotro.trnightmare.compat.tensura.EngravingEnchantment;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class ElementalPiercingEnchantment {

    private static final ElementalPiercingEnchantment INSTANCE = new ElementalPiercingEnchantment();

    private ElementalPiercingEnchantment() {}

    static {
        ResourceLocation _id = ResourceLocation.fromNamespaceAndPath("trnightmare", "elemental_pierce");
        EngravingBehaviors.register(_id, new EngravingBehavior() {
            @Override
            public void doAdditionalAttack(ItemStack stack, LivingEntity attacker, Entity target, int level, float baseDamage) {
                INSTANCE.doAdditionalAttackImpl(stack, attacker, target, level, baseDamage);
            }
        });
    }

    public static Enchantment create() {
        return EngravingEnchantment.create("elemental_pierce",
                ItemTags.SHARP_WEAPON_ENCHANTABLE,
                10,
                EquipmentSlotGroup.MAINHAND);
    }

    private void doAdditionalAttackImpl(ItemStack stack, LivingEntity attacker, Entity target, int level, float damage) {
        // Each hit resets the timer to 100 rather than adding to it, so repeated hits hold it at
        // no more than 100 ticks, five seconds at 20 ticks per second. Non-living targets are
        // ignored, and neither level nor base damage changes the value.
        if (target instanceof LivingEntity living) {
            // NBT-based timer: stores the remaining ticks of elemental bypass on this mob.
            // onTick decrements and expires it.
            living.getPersistentData().putInt("NullifyElementalResistance", 100);
        }
    }

    /**
     * Subscribing to the post-tick entity event means the counter is decremented once per tick
     * for each living entity.
     */
    @SubscribeEvent
    public static void onTick(EntityTickEvent.Post event) {
        // Non-living entities also fire this event, but they never hold the timer, so they return
        // early.
        if (!(event.getEntity() instanceof LivingEntity entity)) return;
        CompoundTag data = entity.getPersistentData();
        if (data.contains("NullifyElementalResistance")) {
            int ticks = data.getInt("NullifyElementalResistance");
            // A value of 1 or less removes the key. A fresh 100 drops to 1 after 99 ticks and is
            // removed on the hundredth tick after the hit. A zero or negative value is cleared on
            // its first tick.
            if (ticks <= 1) {
                data.remove("NullifyElementalResistance");
            } else {
                data.putInt("NullifyElementalResistance", ticks - 1);
            }
        }
    }
}
