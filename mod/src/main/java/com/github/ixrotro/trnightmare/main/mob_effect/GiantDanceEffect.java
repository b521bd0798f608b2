/*
 * Grants a transformation buff that adds flat attack damage, attack speed and knockback resistance
 * through modifiers registered in the constructor, and shows black lightning particles while it
 * ticks. The tick and removal paths share a boolean in the entity's persistent data, keyed by
 * EP_SYNC. The first tick sets it and refreshes a player's EP once, and removal clears it so the
 * next application refreshes again. Removal also recomputes EP and adds long weakness, fragility
 * and paralysis, while onAttributeRemoved halves a player's magicule and aura.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.tensura.effect.template.ITransformation;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public class GiantDanceEffect extends TensuraMobEffect implements ITransformation{
    /**
     * One id serves all three modifiers. Modifier ids only have to be unique within a single
     * attribute, so the three do not collide.
     */
    private static final ResourceLocation GIANT_DANCE = ResourceLocation.fromNamespaceAndPath("trnightmare", "giant_dance");
    private static final String EP_SYNC = "trnightmare.giant_dance_ep";

    public GiantDanceEffect(MobEffectCategory category, int color) {
        super(category, color);

        addAttributeModifier(
                Attributes.ATTACK_DAMAGE,
                GIANT_DANCE,
                10,
                AttributeModifier.Operation.ADD_VALUE
        );

        addAttributeModifier(
                Attributes.ATTACK_SPEED,
                GIANT_DANCE,
                12,
                AttributeModifier.Operation.ADD_VALUE
        );

        addAttributeModifier(
                Attributes.KNOCKBACK_RESISTANCE,
                GIANT_DANCE,
                5_000.1,
                AttributeModifier.Operation.ADD_VALUE
        );
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // This guard makes the EP refresh run once per application instead of on every tick.
        // Non-players get the flag set too, but no refresh.
        if (!entity.getPersistentData().getBoolean(EP_SYNC)) {
            entity.getPersistentData().putBoolean(EP_SYNC, true);
            if (entity instanceof Player player) {
                TensuraEPCapability.updateEP(player);
            }
        }

        if (!this.failedToActivate(entity, null)){
            TensuraParticleHelper.addParticlesAroundSelf(entity, TensuraParticleTypes.BLACK_LIGHTNING_EFFECT.get());
        }

        return true;
    }

    public void onAttributeRemoved(LivingEntity entity, MobEffectInstance instance) {
        if (entity instanceof Player player) {
            TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                // Both pools are halved and then synced. For example, 1000 magicule and 400 aura
                // become 500 and 200.
                cap.setMagicule(cap.getMagicule() / 2.0);
                cap.setAura(cap.getAura() / 2.0);
                TensuraPlayerCapability.sync(player);
            });
        }
    }

    public void onEffectRemoved(LivingEntity entity, MobEffectInstance instance) {
        // The flag is cleared before updateEP so that the first tick of the next application
        // refreshes EP again.
        entity.getPersistentData().remove(EP_SYNC);
        TensuraEPCapability.updateEP(entity);

        // 12000 ticks is ten minutes at 20 ticks per second, and amplifier 1 is level II. The two
        // false flags make each penalty non-ambient and hide its particles.
        entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 12000, 1, false, false));
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), 12000, 1, false, false));
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), 12000, 1, false, false));
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // The effect ticks only when the remaining duration is a multiple of 10, e.g. 200, 190,
        // 180. A starting duration of 205 first ticks at 200.
        return duration % 10 == 0;
    }
}
