/*
 * Scales holy damage by the attacker's faith before it is applied; only holy sources whose
 * attacking entity is living are touched.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.skill.unique.FaithHelper;

import io.github.manasmods.tensura.damage.TensuraDamageHelper;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

@EventBusSubscriber
public class FaithDamageHandler {
    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onDamage(LivingDamageEvent.Pre event) {
        if (!TensuraDamageHelper.isHoly(event.getSource())) return;

        if (event.getSource().getEntity() instanceof LivingEntity attacker) {
            double multiplier = FaithHelper.holyDamageMultiplier(attacker);
            // A multiplier of exactly 1.0 leaves the event untouched; for example, 1.5 turns 10
            // pending damage into 15, built on whatever earlier handlers already set.
            if (multiplier != 1.0) {
                event.setNewDamage((float) (event.getNewDamage() * multiplier));
            }
        }
    }
}
