package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.tensura.data.TensuraTags;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Stops transformations from stacking. The stricter {@code any} variant also blocks
 * while any tagged transformation is active.
 */
public final class TransformationConflictHelper {
    /** Active-transformation effects that block a new transformation. */
    private static final List<Holder<MobEffect>> CONFLICTING_EFFECTS = List.of(
            NightmareMobEffects.HEAVYMETAL,
            NightmareMobEffects.GIANTDANCE,
            NightmareMobEffects.LIBERATION,
            NightmareMobEffects.CHIMERA_FORM,
            NightmareMobEffects.TRUE_DRAGON_BODY,
            NightmareMobEffects.BEASTGOD,
            TensuraMobEffects.getReference(TensuraMobEffects.BEAST_TRANSFORMATION),
            TensuraMobEffects.getReference(TensuraMobEffects.DRAGON_MODE)
    );

    private TransformationConflictHelper() {}

    /** True (and tells the player why, playing a fail cue) if a blocking transformation is
     * active and {@code ownedEffect} isn't that transformation — no re-trigger, no stack. */
    public static boolean blockIfTransformationActive(LivingEntity entity, Holder<MobEffect> ownedEffect,
            String messageKey) {
        // The caller's own effect never conflicts, so refreshing an active form is allowed.
        if (hasListedConflict(entity, ownedEffect)) {
            refuse(entity, messageKey);
            return true;
        }
        return false;
    }

    /** Stricter gate: ALSO blocks if ANY TensuRA {@code TRANSFORMATION}-tagged transformation
     * is active and {@code ownedEffect} isn't one of them, even one not listed in
     * {@link #CONFLICTING_EFFECTS}. */
    public static boolean blockIfAnyTransformationActive(LivingEntity entity, Holder<MobEffect> ownedEffect,
            String messageKey) {
        // The listed check runs first; a listed effect blocks even when it is not tagged.
        if (hasListedConflict(entity, ownedEffect) || hasTaggedTransformation(entity, ownedEffect)) {
            refuse(entity, messageKey);
            return true;
        }
        return false;
    }

    private static boolean hasListedConflict(LivingEntity entity, Holder<MobEffect> ownedEffect) {
        for (Holder<MobEffect> effect : CONFLICTING_EFFECTS) {
            // The owned effect is skipped by both reference and holder match, so a holder obtained
            // another way still counts as the caller's own.
            if (effect != ownedEffect && !effect.is(ownedEffect) && entity.hasEffect(effect)) return true;
        }
        return false;
    }

    private static boolean hasTaggedTransformation(LivingEntity entity, Holder<MobEffect> ownedEffect) {
        for (MobEffectInstance instance : entity.getActiveEffects()) {
            Holder<MobEffect> effect = instance.getEffect();
            // The owned effect is skipped even if it is tagged, and untagged active effects never
            // block.
            if (effect.is(ownedEffect) || !effect.is(TensuraTags.MobEffects.TRANSFORMATION)) continue;
            return true;
        }
        return false;
    }

    private static void refuse(LivingEntity entity, String messageKey) {
        // Non-player entities get only the sound.
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(messageKey).withStyle(ChatFormatting.RED), true);
        }
        // With a null player the sound is sent to every nearby client, the caster included.
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
    }
}
