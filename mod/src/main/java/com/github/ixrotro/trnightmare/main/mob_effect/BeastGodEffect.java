/*
 * Transformation effect that adds body stats scaled by amplifier plus two, and triples maximum
 * magicule and aura. On the first server tick of an application it fills a player's magicule and
 * aura to the raised maxima, refreshes EP, and grants flight if the player could not fly. Later
 * server ticks regenerate a little magicule, aura and health, while client ticks only spawn
 * particles. On removal it clamps magicule and aura to the current maxima, refreshes EP and calls
 * applyDebuff. Flight is taken away only when the FLIGHT flag shows this effect granted it. INIT
 * and FLIGHT live in persistent data and tie these steps together.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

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

public class BeastGodEffect extends TensuraMobEffect implements ITransformation {

    /**
     * A single id serves five attributes; ids only need to be unique within one attribute
     * instance.
     */
    private static final ResourceLocation BEAST_MAIN =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "beast_god");
    private static final ResourceLocation BEAST_ENERGY =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "beast_god_energy");

    /**
     * Marks that first-tick setup has run for this application; onEffectRemoved clears it.
     */
    private static final String INIT = "trnightmare.beast_god_init";
    /**
     * Set only when this effect turned flight on, so removal leaves players who could already fly
     * untouched.
     */
    private static final String FLIGHT = "trnightmare.beast_god_flight";

    public BeastGodEffect(MobEffectCategory category, int color) {
        super(category, color);

        // Amounts come from the amplifier: amplifier 0 gives +800 max health, and amplifier 1
        // gives +1200.
        this.addAttributeModifier(Attributes.MAX_HEALTH,   BEAST_MAIN, AttributeModifier.Operation.ADD_VALUE, amp -> 400.0D  * (amp + 2));
        this.addAttributeModifier(Attributes.ATTACK_DAMAGE, BEAST_MAIN, AttributeModifier.Operation.ADD_VALUE, amp -> 25.0D   * (amp + 2));
        this.addAttributeModifier(Attributes.MOVEMENT_SPEED, BEAST_MAIN, AttributeModifier.Operation.ADD_VALUE, amp -> 0.1D    * (amp + 2));
        this.addAttributeModifier(Attributes.ARMOR,         BEAST_MAIN, AttributeModifier.Operation.ADD_VALUE, amp -> 12.0D   * (amp + 2));
        this.addAttributeModifier(Attributes.KNOCKBACK_RESISTANCE, BEAST_MAIN, AttributeModifier.Operation.ADD_VALUE, amp -> 0.5D    * (amp + 2));

        // ADD_MULTIPLIED_TOTAL 2.0 multiplies the final value by 3 whatever the amplifier, so 1000
        // max magicule becomes 3000.
        this.addAttributeModifier(TensuraAttributes.MAX_MAGICULE, BEAST_ENERGY, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, amp -> 2.0D);
        this.addAttributeModifier(TensuraAttributes.MAX_AURA,     BEAST_ENERGY, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, amp -> 2.0D);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {

        // Setup runs only on the server, and only once per application thanks to the INIT flag.
        if (!entity.level().isClientSide() && !entity.getPersistentData().getBoolean(INIT)) {

            entity.getPersistentData().putBoolean(INIT, true);

            if (entity instanceof Player player) {

                TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {

                    // Read after the effect's modifiers apply, so the pools fill to the tripled
                    // maxima.
                    double maxMP = player.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
                    double maxAP = player.getAttributeValue(TensuraAttributes.MAX_AURA);

                    cap.setMagicule(maxMP);
                    cap.setAura(maxAP);

                    TensuraPlayerCapability.sync(player);
                });
                TensuraEPCapability.updateEP(player);

                // Players who can already fly are left alone and FLIGHT stays unset.
                if (!player.getAbilities().mayfly) {
                    player.getAbilities().mayfly = true;
                    player.getAbilities().flying = true;
                    player.onUpdateAbilities();
                    entity.getPersistentData().putBoolean(FLIGHT, true);
                }
            }
        }

        if (entity.level().isClientSide()) {
            // Amplifier 1 or more shows steam, and amplifier 0 shows purple lightning sparks.
            ParticleOptions particle = amplifier >= 1
                    ? (ParticleOptions) NightmareParticles.STEAM_EFFECT.get()
                    : (ParticleOptions) TensuraParticleTypes.PURPLE_LIGHTNING_SPARK.get();
            TensuraParticleHelper.addParticlesAroundSelf(entity, particle);
            // The client stops here, so regeneration and healing below run only on the server.
            return false;
        }
        if (entity instanceof Player player) {
            TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {

                double maxMP = player.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
                double maxAP = player.getAttributeValue(TensuraAttributes.MAX_AURA);

                // Each call adds 0.1% of the maximum, capped at the maximum; with calls every 10
                // ticks, a max of 3000 gains 3 per call, or 6 per second.
                double mp = Math.min(maxMP, cap.getMagicule() + (maxMP * 0.02 / 20.0));
                double ap = Math.min(maxAP, cap.getAura()     + (maxAP * 0.02 / 20.0));

                cap.setMagicule(mp);
                cap.setAura(ap);

                TensuraPlayerCapability.sync(player);
            });
            // Heals 0.5 per call, which is 1 health per second at 20 ticks per second.
            if (entity.getHealth() < entity.getMaxHealth()) {
                entity.heal(0.5F);
            }
        }
        return true;
    }

    public void onEffectRemoved(LivingEntity entity, MobEffectInstance instance) {

        // Cleared first so the next application runs setup again.
        entity.getPersistentData().remove(INIT);

        if (entity instanceof Player player) {

            TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {

                double maxMP = player.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
                double maxAP = player.getAttributeValue(TensuraAttributes.MAX_AURA);

                // Lowers values that exceed the maximum read at this moment; values already below
                // stay as they are.
                cap.setMagicule(Math.min(cap.getMagicule(), maxMP));
                cap.setAura(Math.min(cap.getAura(), maxAP));

                TensuraPlayerCapability.sync(player);
            });
            TensuraEPCapability.updateEP(player);
            applyDebuff(entity);

            // Flight is revoked only when this effect granted it, and the flag is consumed.
            if (entity.getPersistentData().getBoolean(FLIGHT)) {
                entity.getPersistentData().remove(FLIGHT);
                player.getAbilities().mayfly = false;
                player.getAbilities().flying = false;
                player.onUpdateAbilities();
            }
        } else {
            // Non-players have no player capability, so only EP is refreshed and the debuff
            // applied.
            TensuraEPCapability.updateEP(entity);
            applyDebuff(entity);
        }
    }

    /**
     * Ticks when the remaining duration is a multiple of 10.
     */
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return duration % 10 == 0;
    }
}
