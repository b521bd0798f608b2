/*
 * Applies Genesis weapon rules at damage time and on player ticks. Phasing is checked on two
 * paths: a Manas hook registered during common setup and the NeoForge incoming-damage event, both
 * deferring to GenesisGradeWeapons.shouldPhasePhysicalDamage. Players holding The World Sword in
 * the main hand take physical damage scaled by a multiplier chosen from the attacker's state. Once
 * every 20 ticks, the inventory EP drain runs.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.gear.TheWorldSword;
import com.github.ixrotro.trnightmare.gear.genesis.GenesisGradeWeapons;
import com.github.ixrotro.trnightmare.gear.genesis.GenesisWeaponEpHelper;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;

import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Genesis weapon gameplay: physical damage phasing, The World Sword damage reduction and periodic EP drain.
 */
@EventBusSubscriber(modid = "trnightmare")
public class GenesisWeaponHandler {

    /**
     * Nested class registered on the mod bus, because FMLCommonSetupEvent is fired there rather
     * than on the game bus.
     */
    @EventBusSubscriber(modid = "trnightmare", bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers the registration until it can run on the main thread after parallel
        // setup.
        event.enqueueWork(() -> {
            // Cancels phased physical damage through Tensura's damage hook.
            EntityEvents.LIVING_ON_BEING_DAMAGED.register((EntityEvent.LivingHurt) (target, source, amount) -> {
                if (GenesisGradeWeapons.shouldPhasePhysicalDamage(target, source)) {
                    // interruptFalse stops the damage from applying; pass lets it continue to
                    // other listeners.
                    return EventResult.interruptFalse();
                }
                return EventResult.pass();
            });
        });
    }
    }

    @SubscribeEvent
    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        // Cancelling returns at once, so the sword reduction below never runs for a phased hit.
        if (GenesisGradeWeapons.shouldPhasePhysicalDamage(target, source)) {
            event.setCanceled(true);
            return;
        }
        // Physical damage reduction for players holding The World Sword.
        if (target instanceof Player player) {
            ItemStack mainhand = player.getMainHandItem();
            // Only the main hand is checked, so a sword held in the offhand gives no reduction.
            if ((Object) mainhand.getItem() instanceof TheWorldSword) {
                float multiplier = reducePhysicalDamageBasedOnAura(source, player);
                event.setAmount(event.getAmount() * multiplier);
            }
        }
    }

    /**
     * Returns the fraction of damage that gets through, and the first match wins. Non-physical
     * damage gives 1. A living attacker with Haki Coat gives 0.5 at amplifier 1 or more and 0.25
     * otherwise; Magic Aura gives 0.25; an attacker without Cook in the active preset gives 0.25.
     * Anything else gives 0.001. Example: 40 damage from a Haki Coat attacker at amplifier 0
     * becomes 10.
     */
    public static float reducePhysicalDamageBasedOnAura(DamageSource source, LivingEntity player) {
        if (!TensuraDamageHelper.isPhysicalAttack(source)) return 1f;

        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity livingAttacker) {
            // The attacker's active effects and skills decide how much damage gets through.
            MobEffectInstance haki = livingAttacker.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.HAKI_COAT));
            if (haki != null) {
                int amp = haki.getAmplifier();
                if (amp >= 1) return 0.5f;
                if (amp >= 0) return 0.25f;
            }

            if (livingAttacker.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_AURA))) {
                return 0.25f;
            }

            if (!TensuraStorages.getAbilityFrom(livingAttacker).isAbilityInActivePreset(UniqueSkills.COOK.get())) {
                return 0.25f;
            }
        }

        return 0.001F;
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }
        // The modulo runs the drain on one tick in every 20, which is once per second at the
        // standard 20 ticks per second.
        if ((player.tickCount % 20) != 0) {
            return;
        }
        GenesisWeaponEpHelper.tickInventoryDrain(player);
    }
}
