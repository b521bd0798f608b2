/*
 * A beneficial effect that doubles attack speed and teleports any attacker carrying it onto the
 * entity it hits, through a static damage listener. The effect never ticks. Everything it does
 * comes from the attribute modifier and onDamage.
 */
package com.github.ixrotro.trnightmare.effect;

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
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

@EventBusSubscriber(modid = "trnightmare")
public class AccelerationEffect extends MobEffect {

    private static final ResourceLocation ATTACK_SPEED_MOD =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "acceleration/attack_speed");

    public AccelerationEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xFFFF);
        // ADD_MULTIPLIED_TOTAL with 1.0 multiplies final attack speed by 2. Vanilla scales the
        // amount by amplifier + 1, so amplifier 1 gives ×3.
        addAttributeModifier(Attributes.ATTACK_SPEED, ATTACK_SPEED_MOD, 1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // Never reached through ticking, because shouldApplyEffectTickThisTick always returns
        // false.
        return false; 
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return false;
    }

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Pre event) {
        // getEntity is the responsible entity, so a shooter with the effect also blinks to
        // whatever its projectile hits. Damage with no living source stops here.
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker)) return;

        if (!attacker.hasEffect(NightmareMobEffects.ACCELERATION)) return;

        LivingEntity target = event.getEntity();

        // Attackers under Acceleration blink onto whatever they hit
        if (attacker.level() == target.level()) {
            // Puts the attacker on the target's exact feet position, inside its hitbox.
            attacker.teleportTo(target.getX(), target.getY(), target.getZ());
            // A null player argument sends the sound to everyone nearby, the attacker included.
            attacker.level().playSound(null, attacker.blockPosition(),
                    SoundEvents.ENDERMAN_TELEPORT,
                    SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }
}
