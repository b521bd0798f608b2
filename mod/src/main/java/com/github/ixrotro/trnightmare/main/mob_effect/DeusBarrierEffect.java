/*
 * Grants a protective buff with three parts: fixed armor and multilayer barrier modifiers while
 * active, a barrier bonus that grows by 10 each second on the server, and a flat 25% cut to
 * incoming damage through a damage event handler. The tick grows the modifier stored under the
 * same id the constructor registered. The growth is therefore tied to that id for the modifier's
 * whole life.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.main.NightmareParticles;

import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public class DeusBarrierEffect extends TensuraMobEffect {
    /**
     * Both ids are shared between the constructor registration and the per-tick code, which finds
     * and replaces the barrier modifier by id.
     */
    private static final ResourceLocation ARMOR_BONUS_ID = 
        ResourceLocation.fromNamespaceAndPath("trnightmare", "deus_barrier_armor_bonus");
    private static final ResourceLocation BARRIER_RESIST_ID =
        ResourceLocation.fromNamespaceAndPath("trnightmare", "deus_barrier_multilayer");

    public DeusBarrierEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xA0E8FF); 
        // Registered modifiers are applied when the effect starts and removed by id when it ends.
        addAttributeModifier(Attributes.ARMOR, ARMOR_BONUS_ID, 8.0, AttributeModifier.Operation.ADD_VALUE);
        addAttributeModifier(TensuraAttributes.MULTILAYER_BARRIER, BARRIER_RESIST_ID, 10.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // Growth runs only on the server, on the calls that shouldApplyEffectTickThisTick lets
        // through. Client calls spawn particles instead.
        if (!entity.level().isClientSide) {
            AttributeInstance barrierAttr = entity.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
            if (barrierAttr != null) {
                // Replace the existing modifier with a stronger one
                AttributeModifier currentMod = barrierAttr.getModifier(BARRIER_RESIST_ID);
                // With no modifier under the id, the count starts from 0.
                double current = currentMod != null ? currentMod.amount() : 0;
                
                // +10 per application.
                double added = current + 10.0;
                
                // Removal must come before the add, since a second modifier under the same id
                // would collide with the existing one.
                if (currentMod != null) barrierAttr.removeModifier(BARRIER_RESIST_ID);
                
                // Example: a stored 10 becomes 20, then 30 a second later; the replacement is
                // permanent and uses ADD_VALUE, so it adds flat barrier points.
                barrierAttr.addPermanentModifier(new AttributeModifier(
                    BARRIER_RESIST_ID, 
                    added, 
                    AttributeModifier.Operation.ADD_VALUE
                ));
            }
        } else {
            TensuraParticleHelper.addParticlesAroundSelf(entity, TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get());
            TensuraParticleHelper.addParticlesAroundSelf(entity, NightmareParticles.LIGHTNING_SPARK.get());
        }
        
        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Gates both the server growth and the client particles to when the remaining duration is
        // a multiple of 20.
        return duration % 20 == 0;
    }
    
    public static boolean isActive(LivingEntity entity) {
        return entity.hasEffect(NightmareMobEffects.DEUS_BARRIER);
    }
    
    /**
     * Example: 20 incoming damage becomes 15.
     */
    public static float reduceDamage(float baseDamage) {
        // 25% reduction = 0.75 remaining
        return baseDamage * 0.75f;
    }
    
    /**
     * Rewrites the incoming amount for any damage source while the target has the effect.
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        if (isActive(entity)) {
            DamageSource source = event.getSource();
            if (TensuraDamageHelper.isPhysicalAttack(source) || TensuraDamageHelper.isTensuraMagic(source)) {
            }
            
            // Every incoming damage is reduced while the barrier is active.
             float reduced = reduceDamage(event.getAmount());
             event.setAmount(reduced);
        }
    }
}
