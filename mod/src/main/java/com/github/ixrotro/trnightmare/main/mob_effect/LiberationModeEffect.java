/*
 * Turns the holder into a heavily buffed form: flat stat bonuses grow with the amplifier, and max
 * magicule and aura are tripled. applyEffectTick runs every 10 ticks. Its first server call per
 * application fills magicule and aura to the raised caps and grants flight, tracked by
 * persistent-data flags. Later server calls regenerate energy and heal, while client calls only
 * spawn particles. onEffectRemoved clears the flags, clamps stored energy to the reported caps,
 * refreshes EP, calls applyDebuff and takes flight back only from players who could not fly
 * before.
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

public class LiberationModeEffect extends TensuraMobEffect implements ITransformation {

    private static final ResourceLocation LIB_MAIN = ResourceLocation.fromNamespaceAndPath("trnightmare", "liberation_main");
    private static final ResourceLocation LIB_ENERGY = ResourceLocation.fromNamespaceAndPath("trnightmare", "liberation_energy");

    /**
     * Set on the first server tick of each application and removed in onEffectRemoved, so the
     * one-time energy fill and flight grant run once per application rather than on every tick.
     */
    private static final String INIT = "trnightmare.liberation_init";

    /** Persistent-data flag marking that the player could already fly when this effect began. */
    private static final String HAD_FLIGHT = "trnightmare.liberation_had_flight";

    public LiberationModeEffect(MobEffectCategory category, int color) {
        super(category, color);

        // Stat bonuses scaled by amplifier, plus multiplied magicule and aura caps
        this.addAttributeModifier(Attributes.MAX_HEALTH,
                LIB_MAIN,
                AttributeModifier.Operation.ADD_VALUE,
                amp -> 20_000.0 * (amp + 2));
        // Like the health bonus above, these flat bonuses are base times (amplifier + 2).
        // Amplifier 0 gives +40,000 max health, +900 attack, +0.2 speed, +600 armor and +1.0
        // knockback resistance. Amplifier 1 gives +60,000, +1,350, +0.3, +900 and +1.5.
        this.addAttributeModifier(Attributes.ATTACK_DAMAGE,
                LIB_MAIN,
                AttributeModifier.Operation.ADD_VALUE,
                amp -> 450.0 * (amp + 2));
        this.addAttributeModifier(Attributes.MOVEMENT_SPEED,
                LIB_MAIN,
                AttributeModifier.Operation.ADD_VALUE,
                amp -> 0.1 * (amp + 2));
        this.addAttributeModifier(Attributes.ARMOR,
                LIB_MAIN,
                AttributeModifier.Operation.ADD_VALUE,
                amp -> 300.0 * (amp + 2));
        this.addAttributeModifier(Attributes.KNOCKBACK_RESISTANCE,
                LIB_MAIN,
                AttributeModifier.Operation.ADD_VALUE,
                amp -> 0.5 * (amp + 2));
        // ADD_MULTIPLIED_TOTAL scales the final value by (1 + 2.0), so magicule and aura caps are
        // tripled at every amplifier; for example, 50,000 becomes 150,000.
        this.addAttributeModifier(TensuraAttributes.MAX_MAGICULE,
                LIB_ENERGY,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                amp -> 2.0);
        this.addAttributeModifier(TensuraAttributes.MAX_AURA,
                LIB_ENERGY,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                amp -> 2.0);
    }

    /** On the first server tick fills magicule and aura and grants flight; afterwards regenerates and heals. */
    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // The flag check limits this block to one run per application; a non-player still gets the
        // flag set but receives nothing else.
        if (!entity.level().isClientSide() && !entity.getPersistentData().getBoolean(INIT)) {
            entity.getPersistentData().putBoolean(INIT, true);
            if (entity instanceof Player player) {
                TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                    // These reads already include the tripled caps, so the player starts the form
                    // at the raised maximum.
                    double maxMP = player.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
                    double maxAP = player.getAttributeValue(TensuraAttributes.MAX_AURA);
                    cap.setMagicule(maxMP);
                    cap.setAura(maxAP);
                    TensuraPlayerCapability.sync(player);
                });
                TensuraEPCapability.updateEP(player);

                // Enable flight
                if (!player.getAbilities().mayfly) {
                    player.getAbilities().mayfly = true;
                    player.getAbilities().flying = true;
                    player.onUpdateAbilities();
                } else {
                    entity.getPersistentData().putBoolean(HAD_FLIGHT, true);
                }
            }
        }

        // On the client this call only spawns particles and stops before the server-side regen
        // below.
        if (entity.level().isClientSide()) {
            if (!failedToActivate(entity, null)) {
                // steam particles from amplifier 1 up, purple lightning sparks otherwise
                ParticleOptions particle = (amplifier >= 1 ? (ParticleOptions) NightmareParticles.STEAM_EFFECT.get()
                        : (ParticleOptions) TensuraParticleTypes.PURPLE_LIGHTNING_SPARK.get());
                TensuraParticleHelper.addParticlesAroundSelf(entity, particle);
            }
            return false;
        }

        // server‑side: magicule/aura regen
        if (entity instanceof Player player) {
            TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                double maxMP = player.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
                double maxAP = player.getAttributeValue(TensuraAttributes.MAX_AURA);
                // Each call restores 0.1% of the cap (0.02 / 20), and calls come every 10 ticks,
                // so about 0.2% per second. With 100,000 max magicule that is +100 per call,
                // clamped at the cap.
                double mp = Math.min(maxMP, cap.getMagicule() + maxMP * 0.02 / 20.0);
                double ap = Math.min(maxAP, cap.getAura() + maxAP * 0.02 / 20.0);
                cap.setMagicule(mp);
                cap.setAura(ap);
                TensuraPlayerCapability.sync(player);
            });

            // passive healing
            if (entity.getHealth() < entity.getMaxHealth()) {
                // A flat 0.5 health per call, which works out to 1 health per second at this tick
                // interval.
                entity.heal(0.5f);
            }
        }
        return true;
    }

    /** Called when this effect is removed. */
    @Override
    public void onEffectRemoved(LivingEntity entity, MobEffectInstance instance) {
        // HAD_FLIGHT must be read before it is removed. Clearing INIT lets the next application
        // fill energy and grant flight again.
        entity.getPersistentData().remove(INIT);
        boolean hadFlight = entity.getPersistentData().getBoolean(HAD_FLIGHT);
        entity.getPersistentData().remove(HAD_FLIGHT);

        if (entity instanceof Player player) {
            TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                double maxMP = player.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
                double maxAP = player.getAttributeValue(TensuraAttributes.MAX_AURA);
                // Stored magicule and aura are clamped down to the caps reported at this point;
                // values already under the cap are left unchanged.
                cap.setMagicule(Math.min(cap.getMagicule(), maxMP));
                cap.setAura(Math.min(cap.getAura(), maxAP));
                TensuraPlayerCapability.sync(player);
            });
            TensuraEPCapability.updateEP(player);
            applyDebuff(entity);

            // Disable flight
            if (!hadFlight && player.getAbilities().mayfly) {
                player.getAbilities().mayfly = false;
                player.getAbilities().flying = false;
                player.onUpdateAbilities();
            }
        } else {
            // Non-player entities get the EP refresh and the debuff but have no player capability
            // or flight to reset.
            TensuraEPCapability.updateEP(entity);
            applyDebuff(entity);
        }
    }

    /** Only tick this effect every 10 ticks. */
    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Duration counts down, so this runs whenever the remaining ticks are a multiple of 10,
        // twice per second. The regen and heal rates above are tied to this interval.
        return duration % 10 == 0;
    }
}
