/*
 * Cancels every LivingHealEvent for an entity on which m_21023_ reports the HELLBLAZED effect, so
 * that heal is blocked while the effect is present. The annotation registers this static handler
 * for mod id trnightmare.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.registry.main.NightmareMobEffects;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
    modid = "trnightmare"
)
public class HellblazeEffectHandler {
    public HellblazeEffectHandler() {
    }

    @SubscribeEvent
    public static void onHeal(LivingHealEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_21023_((MobEffect)NightmareMobEffects.HELLBLAZED.get())) {
            event.setCanceled(true);
        }

    }
}
