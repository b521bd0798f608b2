/*
 * Implements a transformation effect with large flat stat bonuses scaled by amplifier, and it
 * triples maximum magicule and aura. On the first qualifying server tick, an INIT flag in
 * persistent data makes it fill a player's magicule and aura to the new maximum, refresh EP, and
 * grant flight if the player lacked it. The FLIGHT flag records that grant. Later ticks on the
 * server regenerate a player's pools and health. Client ticks only draw particles. onEffectRemoved
 * clears INIT, cuts pools down to the current maximum, refreshes EP, applies the inherited debuff,
 * and takes back flight only if FLIGHT was set.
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

public class BeastGodEffect extends TensuraMobEffect implements ITransformation {

    private static final ResourceLocation BEAST_MAIN = ResourceLocation.fromNamespaceAndPath("trnightmare", "beast_god");
    private static final ResourceLocation BEAST_ENERGY = ResourceLocation.fromNamespaceAndPath("trnightmare", "beast_god_energy");

    /**
     * INIT marks that the one-time setup has run. FLIGHT marks that this effect, not something
     * else, enabled flight.
     */
    private static final String INIT = "trnightmare.beast_god_init";
    private static final String FLIGHT = "trnightmare.beast_god_flight";

    public BeastGodEffect(MobEffectCategory category, int color) {
        super(category, color);
        // The amplifier is offset by 2. At amplifier 0 this gives +800 max health, +50 attack
        // damage, +0.2 speed, +24 armor and +1.0 knockback resistance; amplifier 1 raises these to
        // 1200, 75, 0.3, 36 and 1.5.
        this.addAttributeModifier(Attributes.MAX_HEALTH, BEAST_MAIN, AttributeModifier.Operation.ADD_VALUE, (amp) -> 400.0D * (amp + 2));
        this.addAttributeModifier(Attributes.ATTACK_DAMAGE, BEAST_MAIN, AttributeModifier.Operation.ADD_VALUE, (amp) -> 25.0D * (amp + 2));
        this.addAttributeModifier(Attributes.MOVEMENT_SPEED, BEAST_MAIN, AttributeModifier.Operation.ADD_VALUE, (amp) -> 0.1D * (amp + 2));
        this.addAttributeModifier(Attributes.ARMOR, BEAST_MAIN, AttributeModifier.Operation.ADD_VALUE, (amp) -> 12.0D * (amp + 2));
        this.addAttributeModifier(Attributes.KNOCKBACK_RESISTANCE, BEAST_MAIN, AttributeModifier.Operation.ADD_VALUE, (amp) -> 0.5D * (amp + 2));

        // ADD_MULTIPLIED_TOTAL with 2 multiplies the final value by 3 whatever the amplifier, so
        // 10000 max magicule becomes 30000.
        this.addAttributeModifier(TensuraAttributes.MAX_MAGICULE, BEAST_ENERGY, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (amp) -> 2D);
        this.addAttributeModifier(TensuraAttributes.MAX_AURA, BEAST_ENERGY, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (amp) -> 2D);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // Setup runs server-side once per application, because INIT stays in persistent data until
        // removal clears it.
        if (!entity.level().isClientSide() && !entity.getPersistentData().getBoolean(INIT)) {
            entity.getPersistentData().putBoolean(INIT, true);

            if (entity instanceof Player player) {
                // The maximums are read after the energy modifiers apply, so the pools start full
                // at the tripled cap.
                TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                    double maxMP = player.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
                    double maxAP = player.getAttributeValue(TensuraAttributes.MAX_AURA);
                    cap.setMagicule(maxMP);
                    cap.setAura(maxAP);
                    TensuraPlayerCapability.sync(player);
                });
                TensuraEPCapability.updateEP(player);

                // Flight is granted only to players who could not already fly, and FLIGHT records
                // this so that removal does not strip flight the player had before.
                if (!player.getAbilities().mayfly) {
                    player.getAbilities().mayfly = true;
                    player.getAbilities().flying = true;
                    player.onUpdateAbilities();
                    entity.getPersistentData().putBoolean(FLIGHT, true);
                }
            }
        }

        // The client side only draws particles and returns before the server-side regeneration.
        // Amplifier 1 or higher uses steam; amplifier 0 uses purple lightning sparks.
        if (entity.level().isClientSide()) {
            ParticleOptions particle = amplifier >= 1
                    ? (ParticleOptions) NightmareParticles.STEAM_EFFECT.get()
                    : (ParticleOptions) TensuraParticleTypes.PURPLE_LIGHTNING_SPARK.get();
            TensuraParticleHelper.addParticlesAroundSelf(entity, particle);
            return true;
        }

        if(entity instanceof Player player){
            TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                double maxMP = player.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
                double maxAP = player.getAttributeValue(TensuraAttributes.MAX_AURA);
                // Each call adds 0.1% of the maximum, capped at the maximum. With a 30000 max,
                // that is +30 per call, or +60 per second at two calls per second.
                double mp = Math.min(maxMP, cap.getMagicule() + (maxMP * 0.02 / 20));
                double ap = Math.min(maxAP, cap.getAura() + (maxAP * 0.02 / 20));
                cap.setMagicule(mp);
                cap.setAura(ap);
                TensuraPlayerCapability.sync(player);
            });

            if (entity.getHealth() < entity.getMaxHealth()) {
                // This restores 0.5 health per call, which is 1 health per second given the
                // 10-tick cadence.
                entity.heal(0.5F);
            }
        }
        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // The effect ticks when the remaining duration is a multiple of 10, so the first setup
        // waits for such a tick.
        return duration % 10 == 0;
    }

    public void onEffectRemoved(LivingEntity entity, MobEffectInstance instance) {
        entity.getPersistentData().remove(INIT);

        if (entity instanceof Player player) {
            TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                double maxMP = player.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
                double maxAP = player.getAttributeValue(TensuraAttributes.MAX_AURA);
                // This only lowers values, so pools above the current maximum are trimmed and
                // lower pools stay as they are.
                cap.setMagicule(Math.min(cap.getMagicule(), maxMP));
                cap.setAura(Math.min(cap.getAura(), maxAP));
                TensuraPlayerCapability.sync(player);
            });
            TensuraEPCapability.updateEP(player);

            applyDebuff(entity);

            // Flight is revoked only when this effect granted it, and the flag is cleared so it
            // cannot be applied twice.
            if (entity.getPersistentData().getBoolean(FLIGHT)) {
                entity.getPersistentData().remove(FLIGHT);
                player.getAbilities().mayfly = false;
                player.getAbilities().flying = false;
                player.onUpdateAbilities();
            }
        } else {
            // Non-players have no pools or flight to restore, so they only get the EP refresh and
            // the debuff.
            TensuraEPCapability.updateEP(entity);
            applyDebuff(entity);
        }
    }
}
