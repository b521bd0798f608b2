/*
 * Ties skill use and item greed to the Fraudrin seal. Other code must call register for the
 * manascore activation and toggle guards to exist; these cancel the action for any living owner
 * that FraudrinEntity.sealed reports. The NeoForge subscribers report a server-side player
 * finishing item use as "consume" and picking up an item as "hoard" to FraudrinEntity.onSelfish.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.entity.demon.FraudrinEntity;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.SkillEvents;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;

/**
 * Blocks using or toggling skills for an entity currently sealed into Fraudrin, and reports a
 * player consuming an item or picking one up to {@link FraudrinEntity#onSelfish}.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class FraudrinSelflessnessHandler {
    private FraudrinSelflessnessHandler() {
    }

    /** Registers the activate/toggle skill guards. */
    public static void register() {
        SkillEvents.ACTIVATE_SKILL.register((SkillEvents.SkillActivationEvent) (instance, owner, keyNumber, mode) -> {
            // interruptFalse stops the activation; every other owner, including non-living ones,
            // passes through to later listeners.
            if (owner instanceof LivingEntity le && FraudrinEntity.sealed(le)) return EventResult.interruptFalse();
            return EventResult.pass();
        });
        SkillEvents.TOGGLE_SKILL.register((SkillEvents.SkillToggleEvent) (instance, owner) -> {
            if (owner instanceof LivingEntity le && FraudrinEntity.sealed(le)) return EventResult.interruptFalse();
            return EventResult.pass();
        });
    }

    @SubscribeEvent
    public static void onConsume(LivingEntityUseItemEvent.Finish event) {
        // Only players count, and only on the server side, so client-side item use is never
        // reported.
        if (event.getEntity() instanceof Player player && !player.level().isClientSide()) {
            FraudrinEntity.onSelfish(player, "consume");
        }
    }

    @SubscribeEvent
    public static void onPickup(ItemEntityPickupEvent.Post event) {
        if (!event.getPlayer().level().isClientSide()) {
            FraudrinEntity.onSelfish(event.getPlayer(), "hoard");
        }
    }
}
