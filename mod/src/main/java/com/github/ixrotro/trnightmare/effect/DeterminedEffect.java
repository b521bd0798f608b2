package com.github.ixrotro.trnightmare.effect;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Raises max magicule and max aura (including the limited spiritual maxima), refills current
 * energy when applied, and divides current energy by the same factor when the attributes are
 * removed.
 */
public class DeterminedEffect extends TensuraMobEffect {

    private static final ResourceLocation ENERGY =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "determined_energy");

    public DeterminedEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xFF0000);
        // The limited maxima are raised too, so they do not cap the boosted energy.
        this.addAttributeModifier(TensuraAttributes.MAX_MAGICULE, ENERGY, 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        this.addAttributeModifier(TensuraAttributes.MAX_AURA, ENERGY, 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        this.addAttributeModifier(TensuraAttributes.LIMITED_SPIRITUAL_MAX_MAGICULE, ENERGY, 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        this.addAttributeModifier(TensuraAttributes.LIMITED_SPIRITUAL_MAX_AURA, ENERGY, 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /** Factor by which max energy is scaled at the given {@code amplifier}. */
    public static double multiplier(int amplifier) {
        // Amplifier 0 gives 2, amplifier 1 gives 3.
        return 2.0 + amplifier;
    }

    /** Refills current magicule and aura to their maximum. */
    public static void refill(LivingEntity entity) {
        // Sets current energy to the current maxima; markDirty flags the change for saving and
        // syncing.
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setMagicule(EnergyHelper.getMaxMagicule(entity));
        existence.setAura(EnergyHelper.getMaxAura(entity));
        existence.markDirty();
    }

    @Override
    public void onEffectStarted(LivingEntity entity, int amplifier) {
        super.onEffectStarted(entity, amplifier);
        refill(entity);
    }

    @Override
    public void onEffectRemoved(LivingEntity entity, MobEffectInstance effectInstance) {
        // Shrink current energy by the same factor the max was raised by.
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        // Amplifier 1 divides by 3, so 900 magicule drops to 300.
        double divisor = multiplier(effectInstance.getAmplifier());
        existence.setMagicule(existence.getMagicule() / divisor);
        existence.setAura(existence.getAura() / divisor);
        existence.markDirty();
    }
}
