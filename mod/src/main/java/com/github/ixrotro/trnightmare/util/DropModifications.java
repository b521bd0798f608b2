/*
 * Adds a chance of one extra soul essence drop when a living attacker kills an entity while its
 * main-hand item carries the Reaper or Soul Bind engravement. The chance grows with both levels.
 * The item spawns at the dead entity's position and goes through the event's drop list.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;

import java.util.Random;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

@EventBusSubscriber(modid = "trnightmare")
public class DropModifications {
    private static final Random random = new Random();

    @SubscribeEvent
    public static void onEntityDrops(LivingDropsEvent event) {
        Entity attacker = event.getSource().getEntity();

        // Kills with no living source, such as environmental damage, get no bonus.
        if (!(attacker instanceof LivingEntity livingAttacker)) return;

        ItemStack mainHand = livingAttacker.getMainHandItem();

        int reaperLevel = mainHand.getEnchantmentLevel(NightmareEngravements.REAPER);
        int soulbindLevel = mainHand.getEnchantmentLevel(NightmareEngravements.SOUL_BIND);

        if (reaperLevel <= 0 && soulbindLevel <= 0) return;

        float baseChance = 0.05f; // 5%
        // The chance is 5% times (2 + reaper + soulbind/2). Reaper 1 alone gives 0.15, soulbind 2
        // alone gives 0.15, and both at 1 give 0.175. Once reaper + soulbind/2 reaches 18, the
        // chance is 1.0 and the drop always happens.
        float finalChance = baseChance * (2 + reaperLevel + soulbindLevel * 0.5f);

        if (random.nextFloat() < finalChance) {
            ItemStack drop = new ItemStack(NightmareMobDrops.SOUL_ESSENCE.get(), 1);
            event.getDrops().add(new ItemEntity(event.getEntity().level(), event.getEntity().getX(), event.getEntity().getY(), event.getEntity().getZ(), drop));
        }
    }
}
