/*
 * Turns the carrier into a heavily boosted form: large flat bonuses that scale with the amplifier,
 * magicule and aura maxima tripled, and for players a one-time refill plus flight. A
 * persistent-data flag makes the one-time setup run on the first server tick that fires. Every run
 * then regenerates magicule and aura and heals on the server, or spawns particles on the client.
 * onEffectRemoved clears both flags, clamps stored energy to the current maxima, applies the
 * debuff and takes flight away only if the player did not already have it.
 */
package com.github.ixrotro.trnightmare.effect;

import com.github.ixrotro.trnightmare.registry.main.NightmareParticles;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.tensura.effect.template.ITransformation;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public class LiberationModeEffect extends TensuraMobEffect implements ITransformation {

    private static final ResourceLocation LIB_MAIN =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "liberation_main");
    private static final ResourceLocation LIB_ENERGY =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "liberation_energy");

    /**
     * Persistent-data flag set on the first server tick so the refill and flight grant happen once
     * per activation; onEffectRemoved clears it so the next activation repeats them.
     */
    private static final String INIT = "trnightmare.liberation_init";

    /** Persistent-data flag marking that the player could already fly when this effect began. */
    private static final String HAD_FLIGHT = "trnightmare.liberation_had_flight";

    public LiberationModeEffect(MobEffectCategory category, int color) {
        super(category, color);

        // Each flat bonus scales with amp + 2: max health gains 40000 at amplifier 0 and 60000 at
        // amplifier 1.
        addAttributeModifier(Attributes.MAX_HEALTH, LIB_MAIN,
            AttributeModifier.Operation.ADD_VALUE, amp -> 20000.0 * (amp + 2));

        addAttributeModifier(Attributes.ATTACK_DAMAGE, LIB_MAIN,
            AttributeModifier.Operation.ADD_VALUE, amp -> 450.0 * (amp + 2));

        // At amplifier 0 these give +0.2 speed, +600 armor and +1.0 knockback resistance.
        addAttributeModifier(Attributes.MOVEMENT_SPEED, LIB_MAIN,
            AttributeModifier.Operation.ADD_VALUE, amp -> 0.1 * (amp + 2));

        addAttributeModifier(Attributes.ARMOR, LIB_MAIN,
            AttributeModifier.Operation.ADD_VALUE, amp -> 300.0 * (amp + 2));

        addAttributeModifier(Attributes.KNOCKBACK_RESISTANCE, LIB_MAIN,
            AttributeModifier.Operation.ADD_VALUE, amp -> 0.5 * (amp + 2));

        // ADD_MULTIPLIED_TOTAL with 2.0 multiplies the final value by 3 whatever the amplifier, so
        // 10000 max magicule becomes 30000.
        addAttributeModifier(TensuraAttributes.MAX_MAGICULE, LIB_ENERGY,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, amp -> 2.0);
        addAttributeModifier(TensuraAttributes.MAX_AURA, LIB_ENERGY,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, amp -> 2.0);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // Runs only on the server and only until the flag is set; a non-player carrier gets the
        // flag but no setup.
        if (!entity.level().isClientSide() && !entity.getPersistentData().getBoolean(INIT)) {
            entity.getPersistentData().putBoolean(INIT, true);
            if (entity instanceof Player player) {
                TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                    // The maxima are read while the effect's modifiers are in place, so the pools
                    // are filled to the boosted cap.
                    double maxMP = player.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
                    double maxAP = player.getAttributeValue(TensuraAttributes.MAX_AURA);
                    cap.setMagicule(maxMP);
                    cap.setAura(maxAP);
                    TensuraPlayerCapability.sync(player);
                });
                TensuraEPCapability.updateEP(player);
                // If the player could already fly, that is recorded in HAD_FLIGHT instead, so
                // removal knows not to revoke it.
                if (!player.getAbilities().mayfly) {
                    player.getAbilities().mayfly = true;
                    player.getAbilities().flying = true;
                    player.onUpdateAbilities();
                } else {
                    entity.getPersistentData().putBoolean(HAD_FLIGHT, true);
                }
            }
        }
        if (entity.level().isClientSide()) {
            if (!failedToActivate(entity, null)) {
                // Amplifier 1 and above shows steam; amplifier 0 shows purple lightning sparks.
                ParticleOptions particle = amplifier >= 1 ?
                    NightmareParticles.STEAM_EFFECT.get() :
                    TensuraParticleTypes.PURPLE_LIGHTNING_SPARK.get();
                TensuraParticleHelper.addParticlesAroundSelf(entity, particle);
            }
        } else {
            // On the tick that ran the setup, this regeneration starts from full pools and is held
            // at the cap.
            if (entity instanceof Player player) {
                TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                    double maxMP = player.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
                    double maxAP = player.getAttributeValue(TensuraAttributes.MAX_AURA);
                    // Each run adds 2% of the maximum divided by 20, capped at the maximum. With
                    // 100000 max magicule that is +100 every 10 ticks, or 2% over 200 ticks.
                    double mp = Math.min(maxMP, cap.getMagicule() + (maxMP * 0.02) / 20.0);
                    double ap = Math.min(maxAP, cap.getAura() + (maxAP * 0.02) / 20.0);
                    cap.setMagicule(mp);
                    cap.setAura(ap);
                    TensuraPlayerCapability.sync(player);
                });
                // Heals 0.5 per run, once every 10 ticks, and only below max health; non-players
                // are not healed here.
                if (entity.getHealth() < entity.getMaxHealth()) {
                    entity.heal(0.5f);
                }
            }
        }
        return true;
    }

    public void onEffectRemoved(LivingEntity entity, MobEffectInstance effect) {
        // Both flags are removed for any entity, so the next activation starts fresh.
        entity.getPersistentData().remove(INIT);
        boolean hadFlight = entity.getPersistentData().getBoolean(HAD_FLIGHT);
        entity.getPersistentData().remove(HAD_FLIGHT);
        if (entity instanceof Player player) {
            TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                double maxMP = player.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
                double maxAP = player.getAttributeValue(TensuraAttributes.MAX_AURA);
                // Only lowers the stored pools: anything above the maximum the attributes report
                // at this moment is cut down, and lower values are kept.
                cap.setMagicule(Math.min(cap.getMagicule(), maxMP));
                cap.setAura(Math.min(cap.getAura(), maxAP));
                TensuraPlayerCapability.sync(player);
            });
            TensuraEPCapability.updateEP(player);
            applyDebuff(entity);
            // Flight is removed only when the player could not fly before activation and still can
            // now.
            if (!hadFlight && player.getAbilities().mayfly) {
                player.getAbilities().mayfly = false;
                player.getAbilities().flying = false;
                player.onUpdateAbilities();
            }
        } else {
            // Non-players get the EP update and the debuff but have no pools or flight to reset.
            TensuraEPCapability.updateEP(entity);
            applyDebuff(entity);
        }
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Fires when the remaining duration is a multiple of 10, so once every 10 ticks; the
        // one-time setup waits for the first such tick.
        return duration % 10 == 0;
    }

}
