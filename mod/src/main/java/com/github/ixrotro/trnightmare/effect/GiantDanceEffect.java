/*
 * A transformation effect that adds large flat bonuses to attack damage, attack speed and
 * knockback resistance. A persistent-data flag makes the first tick refresh EP once for players.
 * Particles then run on every tick that passes the activation check. When the effect ends,
 * magicule and aura are halved and the flag is cleared. EP is then refreshed again, and long
 * weakness, fragility and paralysis are applied.
 */
package com.github.ixrotro.trnightmare.effect;

import com.github.ixrotro.trnightmare.compat.tensura.TensuraExistenceCompat;

import io.github.manasmods.tensura.effect.template.ITransformation;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public class GiantDanceEffect extends TensuraMobEffect implements ITransformation {
    private static final ResourceLocation GIANT_DANCE = ResourceLocation.fromNamespaceAndPath("trnightmare", "giant_dance");
    /**
     * Persistent-data key that marks the EP refresh for this activation as done; it stays set
     * until removal.
     */
    private static final String EP_SYNC = "trnightmare.giant_dance_ep";

    public GiantDanceEffect(MobEffectCategory category, int color) {
        super(category, color);
        // All three modifiers share one identifier, and each goes on a different attribute.
        addAttributeModifier(Attributes.ATTACK_DAMAGE, GIANT_DANCE, 10.0F, AttributeModifier.Operation.ADD_VALUE);
        addAttributeModifier(Attributes.ATTACK_SPEED, GIANT_DANCE, 12.0F, AttributeModifier.Operation.ADD_VALUE);
        // Vanilla caps knockback resistance at 1, so adding 5000.1 cancels knockback completely.
        addAttributeModifier(Attributes.KNOCKBACK_RESISTANCE, GIANT_DANCE, 5000.1, AttributeModifier.Operation.ADD_VALUE);
    }

    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // Only the first tick without the flag refreshes EP; later ticks skip it until
        // onEffectRemoved clears the flag.
        if (!entity.getPersistentData().getBoolean(EP_SYNC)) {
            entity.getPersistentData().putBoolean(EP_SYNC, true);
            if (entity instanceof Player player) TensuraExistenceCompat.updateEP(player);
        }

        // Particles are spawned only while failedToActivate returns false.
        if (!failedToActivate(entity, null))
            TensuraParticleHelper.addParticlesAroundSelf(entity, (ParticleOptions)TensuraParticleTypes.BLACK_LIGHTNING_EFFECT.get());
        return true;
    }

    public void onEffectRemoved(LivingEntity entity, MobEffectInstance instance) {
        IExistence existence = TensuraExistenceCompat.get(entity);
        // Both pools are halved, so for example 10,000 magicule becomes 5,000; markDirty flags the
        // change.
        existence.setMagicule(existence.getMagicule() / 2.0D);
        existence.setAura(existence.getAura() / 2.0D);
        existence.markDirty();

        // Clearing the flag lets the next activation refresh EP again.
        entity.getPersistentData().remove(EP_SYNC);
        if (entity instanceof Player player) TensuraExistenceCompat.updateEP(player);

        // 12000 ticks is ten minutes at 20 ticks per second, and amplifier 1 is level II.
        entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 12000, 1, false, false));
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), 12000, 1, false, false));
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), 12000, 1, false, false));
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return duration % 10 == 0;
    }
}
