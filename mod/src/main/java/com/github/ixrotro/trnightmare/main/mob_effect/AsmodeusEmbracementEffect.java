/*
 * Pins an entity in place: the constructor zeroes movement speed through a -100 percent total
 * multiplier and adds full knockback resistance, and the tick freezes its view direction. On the
 * first server tick, the current pitch and yaw are stored in the effect capability and synced;
 * each later tick copies them back onto the entity. Every 20 ticks, the effect either ends itself
 * (when applied to its own source player with nothing targeting it) or drains energy from the
 * entity for the source player. A persistent-data flag marks the first tick and is cleared on
 * removal.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraEffectsCompat;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public class AsmodeusEmbracementEffect extends TensuraMobEffect {
    /**
     * One id serves both modifiers; they sit on different attributes, so they do not collide.
     */
    private static final ResourceLocation ASMODEUS_EMBRACE  = ResourceLocation.fromNamespaceAndPath("trnightmare","asmodeus_embrace");
    private static final String ROT_INIT = "trnightmare.asmodeus_rotation_init";

    public AsmodeusEmbracementEffect(MobEffectCategory category, int color) {
        super(category, color);
        this.addAttributeModifier(Attributes.MOVEMENT_SPEED,
                ASMODEUS_EMBRACE, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        this.addAttributeModifier(Attributes.KNOCKBACK_RESISTANCE,
                ASMODEUS_EMBRACE, 1.0, AttributeModifier.Operation.ADD_VALUE);
    }

    @Override
    public boolean applyEffectTick(LivingEntity target, int amplifier) {
        // The flag keeps the captured rotation from being overwritten on later ticks;
        // onEffectRemoved clears it so the next application captures a fresh rotation.
        if (!target.level().isClientSide()
                && !target.getPersistentData().getBoolean(ROT_INIT)) {
            target.getPersistentData().putBoolean(ROT_INIT, true);
            TensuraEffectsCompat.getFrom(target).ifPresent(cap -> {
                cap.setLockedXRot(target.getXRot());
                cap.setLockedYRot(target.getYRot());
                TensuraEffectsCompat.sync(target);
            });
        }

        MobEffectInstance instance = target.getEffect(NightmareMobEffects.ASMODEUSD);
        if (instance != null) {
            lockRotation(target);
            if (!target.level().isClientSide()) {
                TensuraParticleHelper.addServerParticlesAroundSelf(target,
                        (ParticleOptions) TensuraParticleTypes.DARK_PURPLE_LIGHTNING_SPARK.get());
                // Remaining duration divisible by 20 limits the check and the drain to once per
                // second.
                if (instance.getDuration() % 20 == 0) {
                    Player source = TensuraEffectsCompat.getEffectSource(target, this);
                    if (source == target) {
                        LivingEntity targetingEntity = LegacySkillHelper.getTargetingEntity(target,3, false);
                        if (targetingEntity == null) target.removeEffect(NightmareMobEffects.ASMODEUSD);
                    }else if (source != null) {
                        // Amplifier 1 or higher drains 0.5 with the boolean flag set; amplifier 0
                        // drains 20000 with it clear. The sound plays at the source only when
                        // drainEnergy returns true.
                        double amount = amplifier >= 1 ? 0.5 : 20000;
                        if (LegacySkillHelper.drainEnergy(target, source, amount, amplifier >= 1)) {
                            source.level().playSound(null, source.getX(), source.getY(), source.getZ(),
                                    SoundEvents.ILLUSIONER_PREPARE_BLINDNESS,
                                    SoundSource.PLAYERS, 1.0F, 1.0F);
                        }
                    }
                }
            }
        }
        return true;
    }

    public void onEffectRemoved(LivingEntity entity, MobEffectInstance instance) {
        entity.getPersistentData().remove(ROT_INIT);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Any positive remaining duration makes the tick run every game tick, which the rotation
        // lock needs to hold steady.
        return duration > 0;
    }

    public static void lockRotation(LivingEntity entity) {
        TensuraEffectsCompat.getFrom(entity).ifPresent(cap -> {
            entity.setXRot(cap.getLockedXRot());
            entity.setYRot(cap.getLockedYRot());
            entity.setYHeadRot(entity.getYRot());
            entity.setYBodyRot(entity.getYRot());
            // Setting the previous-tick rotations equal to the current ones removes interpolation
            // between frames, so the frozen view shows no drift. Head and body both follow the
            // locked yaw.
            entity.xRotO = entity.getXRot();
            entity.yRotO = entity.getYRot();
            entity.yHeadRotO = entity.getYRot();
            entity.yBodyRotO = entity.getYRot();
        });
    }
}
