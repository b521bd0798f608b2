/*
 * Adds a LivingDropsEvent handler. It may add one SOUL_ESSENCE item to a dying entity's drops when
 * the killer's held item carries the REAPER or SOUL_BIND engravement, with a chance that rises
 * with their levels.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;

import java.util.Random;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class DropModifications {
    private static final Random random = new Random();

    public DropModifications() {
    }

    @SubscribeEvent
    public static void onEntityDrops(LivingDropsEvent event) {
        // Only a living killer has a held item to inspect, so any other damage source adds
        // nothing.
        Entity killer = event.getSource().m_7639_();
        if (killer instanceof LivingEntity) {
            LivingEntity attacker = (LivingEntity)killer;
            ItemStack heldItem = attacker.m_21205_();
            int reaperLevel = heldItem.getEnchantmentLevel((Enchantment)NightmareEngravements.REAPER.get());
            int soulbindLevel = heldItem.getEnchantmentLevel((Enchantment)NightmareEngravements.SOUL_BIND.get());
            if (reaperLevel > 0 || soulbindLevel > 0) {
                float baseChance = 0.05F;
                // The chance is 0.05 × (2 + reaper + 0.5 × soulbind). For example, reaper 1 and
                // soulbind 0 gives 0.15, and reaper 2 and soulbind 2 gives 0.25. Once the factor
                // reaches 20 the chance is 1.0 and the drop is certain.
                float finalChance = baseChance * (2.0F + (float)reaperLevel + (float)soulbindLevel * 0.5F);
                if (random.nextFloat() < finalChance) {
                    ItemStack drop = new ItemStack((ItemLike)NightmareMobDrops.SOUL_ESSENCE.get(), 1);
                    // The item entity is built from the dying entity's m_9236_ and m_20185_,
                    // m_20186_ and m_20189_ values, not the killer's.
                    event.getDrops().add(new ItemEntity(event.getEntity().m_9236_(), event.getEntity().m_20185_(), event.getEntity().m_20186_(), event.getEntity().m_20189_(), drop));
                }

            }
        }
    }
}
