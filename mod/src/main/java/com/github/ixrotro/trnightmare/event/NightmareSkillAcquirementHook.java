/*
 * Re-applies Tensura's demon lord seed bonuses and skills to players while the NIGHTMARE_ULTS
 * gamerule is on. There are two triggers: a Tensura hook on a rise in a player's MAX_AURA base
 * value, and a player tick once per second. Both pass the player's Existence data and MAX_MAGICULE
 * base value to AttributeHandler.applyDemonLordSeedAndSkills. The hook takes effect only after
 * registerAttributeEvent is called.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import dev.architectury.event.EventResult;

import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.handler.AttributeHandler;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class NightmareSkillAcquirementHook {

    /**
     * Ticks between periodic re-applications of the demon lord seed bonuses and skills.
     */
    private static final int TICK_INTERVAL = 20;

    private NightmareSkillAcquirementHook() {}

    /**
     * Nothing reacts to attribute base changes until this is called.
     */
    public static void registerAttributeEvent() {
        TensuraEntityEvents.ATTRIBUTE_BASE_CHANGE_EVENT.register(NightmareSkillAcquirementHook::onAttributeBaseIncrease);
    }

    private static EventResult onAttributeBaseIncrease(LivingEntity entity, AttributeInstance inst, double oldVal, double newVal) {
        // Drops and unchanged values are ignored, and so are raises that start from a ranged
        // attribute's default value.
        if (oldVal >= newVal) return EventResult.pass();

        var val = inst.getAttribute().value();
        if (val instanceof RangedAttribute ranged && oldVal == ranged.getDefaultValue()) return EventResult.pass();

        // Server-side only.
        if (entity.level().isClientSide()) return EventResult.pass();

        // Only react when the MAX_AURA base value goes up.
        if (!inst.getAttribute().equals(TensuraAttributes.MAX_AURA)) return EventResult.pass();

        if (entity instanceof Player player) {
            if (!player.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return EventResult.pass();

            IExistence cap = TensuraStorages.getExistenceFrom(entity);
            // Passes the base MAX_MAGICULE value, not the modified value.
            AttributeHandler.applyDemonLordSeedAndSkills(player, cap, entity.getAttributeBaseValue(TensuraAttributes.MAX_MAGICULE));
        }

        // Always passes, so the attribute change itself is never blocked.
        return EventResult.pass();
    }

    /**
     * Periodically re-applies the bonuses and skill grants every {@link #TICK_INTERVAL} ticks,
     * covering changes the attribute-change hook doesn't see.
     */
    @SubscribeEvent
    public static void onPlayerTickPost(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (!(player instanceof ServerPlayer sp) || player.level().isClientSide()) return;
        // With TICK_INTERVAL 20, this runs on ticks 0, 20, 40 and so on of the player's tick
        // count, once a second.
        if (sp.tickCount % TICK_INTERVAL != 0) return;
        if (!player.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return;

        IExistence cap = TensuraStorages.getExistenceFrom(player);
        AttributeHandler.applyDemonLordSeedAndSkills(player, cap, player.getAttributeBaseValue(TensuraAttributes.MAX_MAGICULE));
    }

}
