/*
 * Grants a beneficial effect that doubles attack speed and teleports any living attacker holding
 * the effect onto the entity it hurts. The constructor sets up the attribute modifier, and the
 * tick hooks are disabled, so all active behavior happens in the static onDamage listener.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

public class AccelerationEffect extends MobEffect {

    private static final ResourceLocation ATTACK_SPEED_MOD =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "acceleration/attack_speed");

    public AccelerationEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xFFFF);
        addAttributeModifier(Attributes.ATTACK_SPEED, ATTACK_SPEED_MOD,
                1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        return false;
    }

    /**
     * Returning false means applyEffectTick is never invoked, so the effect has no per-tick work.
     */
    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return false;
    }

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Pre event) {
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker)) return;
        if (!attacker.hasEffect(NightmareMobEffects.ACCELERATION)) return;
        LivingEntity target = event.getEntity();
        // The jump is skipped when attacker and target are in different levels. The sound comes
        // after the teleport so it plays at the destination, and the null player lets every nearby
        // listener hear it.
        if (attacker.level() == target.level()) {
            attacker.teleportTo(target.getX(), target.getY(), target.getZ());
            attacker.level().playSound(null, attacker.blockPosition(),
                    SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }
}
