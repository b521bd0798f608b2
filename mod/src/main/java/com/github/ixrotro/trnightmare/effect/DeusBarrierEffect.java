/*
 * Grants a protective barrier with four parts. The constructor registers a flat armor bonus and a
 * multilayer-barrier modifier. A server-side tick raises the barrier modifier by 10 once per
 * second. A damage event handler cuts every incoming hit to 75% while the effect is present.
 * Client ticks only spawn lightning particles. The handler relies on the static helpers isActive
 * and reduceDamage, so changing either one changes the damage reduction.
 */
package com.github.ixrotro.trnightmare.effect;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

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
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "trnightmare")
public class DeusBarrierEffect extends TensuraMobEffect {
    private static final ResourceLocation ARMOR_BONUS_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "deus_barrier_armor_bonus");
    private static final ResourceLocation BARRIER_RESIST_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "deus_barrier_multilayer");

    public DeusBarrierEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xA0E8FF);

        // +8 armor
        addAttributeModifier(Attributes.ARMOR, ARMOR_BONUS_ID, 8.0D, AttributeModifier.Operation.ADD_VALUE);

        // start with +10 multilayer barrier as a multiplier on the total
        addAttributeModifier(TensuraAttributes.MULTILAYER_BARRIER, BARRIER_RESIST_ID, 10.0D,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        if (!entity.level().isClientSide) {
            // Only the server changes the attribute; the client branch is purely visual.
            AttributeInstance barrierAttr = entity.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
            if (barrierAttr != null) {
                AttributeModifier currentMod = barrierAttr.getModifier(BARRIER_RESIST_ID);
                // Reads the amount stored under the barrier id and adds 10. Starting from the
                // constructor's 10, later seconds give 20, 30, 40; with no modifier present the
                // first value is 10.
                double current = (currentMod != null) ? currentMod.amount() : 0.0D;
                double added = current + 10.0D;

                // The existing modifier is removed before the new one is added because the
                // attribute cannot hold the same id twice.
                if (currentMod != null) barrierAttr.removeModifier(BARRIER_RESIST_ID);

                barrierAttr.addPermanentModifier(new AttributeModifier(BARRIER_RESIST_ID,
                        added, AttributeModifier.Operation.ADD_VALUE));
            }
        } else {
            // Runs on the client.
            TensuraParticleHelper.addParticlesAroundSelf(entity, TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get());
            TensuraParticleHelper.addParticlesAroundSelf(entity, TensuraParticleTypes.LIGHTNING_SPARK.get());
        }

        return true;
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return duration % 20 == 0; // once per second
    }

    public static boolean isActive(LivingEntity entity) {
        return entity.hasEffect(NightmareMobEffects.DEUS_BARRIER);
    }

    public static float reduceDamage(float baseDamage) {
        // Keeps three quarters of the damage, so a 40-point hit becomes 30.
        return baseDamage * 0.75f;
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        // While the effect is present, the reduction below applies to every incoming damage event
        // whatever its source type.
        if (isActive(entity)) {
            DamageSource source = event.getSource();
            if (TensuraDamageHelper.isPhysicalAttack(source) || TensuraDamageHelper.isTensuraMagic(source)) {
            }

            float reduced = reduceDamage(event.getAmount());
            event.setAmount(reduced);
        }
    }
}
