/*
 * Turns the holder into a heavy-metal form with flat attack, armor and knockback-resistance
 * bonuses, plus black lightning particles on its ticks. The tick path and the removal path share
 * one boolean in the entity's persistent NBT. The first tick sets it and refreshes a player's EP
 * once, and removal clears it. Removal halves magicule and aura, refreshes EP again and applies
 * three long debuffs.
 */
package com.github.ixrotro.trnightmare.effect;

import com.github.ixrotro.trnightmare.compat.tensura.TensuraExistenceCompat;

import io.github.manasmods.tensura.effect.template.ITransformation;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public class HeavyMetalEffect extends TensuraMobEffect implements ITransformation {
    private static final ResourceLocation HEAVY_METAL = ResourceLocation.fromNamespaceAndPath("trnightmare", "heavy_metal");
    /**
     * Persistent-data key of the EP flag; it is kept on the entity so it holds across ticks until
     * onEffectRemoved deletes it.
     */
    private static final String EP_SYNC = "trnightmare.heavy_metal_ep";

    public HeavyMetalEffect(MobEffectCategory mobEffectCategory, int color) {
        super(mobEffectCategory, color);

        this.addAttributeModifier(Attributes.ATTACK_DAMAGE, HEAVY_METAL, 10.0, AttributeModifier.Operation.ADD_VALUE);
        this.addAttributeModifier(Attributes.ARMOR, HEAVY_METAL, 30.1F, AttributeModifier.Operation.ADD_VALUE);
        this.addAttributeModifier(Attributes.KNOCKBACK_RESISTANCE, HEAVY_METAL, 5000.1, AttributeModifier.Operation.ADD_VALUE);
    }

    @Override
    public boolean applyEffectTick(LivingEntity livingEntity, int amplifier) {
        CompoundTag tag = livingEntity.getPersistentData();
        // Sync EP once per application.
        if (!tag.getBoolean(EP_SYNC)) {
            // The flag is set before the player check, so non-players are marked too and skip this
            // block until removal.
            tag.putBoolean(EP_SYNC, true);
            if (livingEntity instanceof Player player) {
                TensuraExistenceCompat.updateEP(player);
            }
        }

        if (!this.failedToActivate(livingEntity, null)) {
            TensuraParticleHelper.addParticlesAroundSelf(livingEntity, TensuraParticleTypes.BLACK_LIGHTNING_EFFECT.get());
        }
        return true;
    }

    public void onEffectRemoved(LivingEntity livingEntity, MobEffectInstance mobEffectInstance) {
        IExistence existence = TensuraExistenceCompat.get(livingEntity);
        // Only current amounts are halved, e.g. 8000 magicule and 3000 aura become 4000 and 1500.
        existence.setMagicule(existence.getMagicule() / 2.0D);
        existence.setAura(existence.getAura() / 2.0D);
        existence.markDirty();

        // Clear EP sync flag so the next transformation resyncs.
        livingEntity.getPersistentData().remove(EP_SYNC);
        if (livingEntity instanceof Player player) {
            TensuraExistenceCompat.updateEP(player);
        }

        // Each debuff lasts 12000 ticks, ten minutes at 20 ticks per second, at amplifier 1 (level
        // II), and is neither ambient nor shows particles.
        livingEntity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 12000, 1, false, false));
        livingEntity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), 12000, 1, false, false));
        livingEntity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), 12000, 1, false, false));
    }

    /**
     * Ticks run when the remaining duration is a multiple of 10, about twice a second.
     */
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return duration % 10 == 0;
    }
}
