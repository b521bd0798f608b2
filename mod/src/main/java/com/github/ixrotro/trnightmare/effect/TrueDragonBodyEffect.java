package com.github.ixrotro.trnightmare.effect;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.tensura.effect.template.ITransformation;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import java.awt.Color;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Pseudo Dragon Body transformation effect. It cannot be activated while Dragon Mode is active
 * (see {@link #failedToActivate}); {@link #blocksDragonMode} lets other code check whether this
 * effect is active.
 */
public class TrueDragonBodyEffect extends TensuraMobEffect implements ITransformation {
    /** Data key for the saved EP value. */
    public static final String SAVED_EP_KEY = "trnightmare_pseudo_dragon_saved_ep";

    public TrueDragonBodyEffect() {
        super(MobEffectCategory.BENEFICIAL, new Color(120, 80, 200, 255).getRGB());
    }

    @Override
    public boolean failedToActivate(LivingEntity entity, Holder<MobEffect> mobEffect) {
        // Dragon Mode and this transformation cannot be active together, so activation fails while
        // Dragon Mode is present.
        var dragonMode = TensuraMobEffects.getReference(TensuraMobEffects.DRAGON_MODE);
        if (entity.hasEffect(dragonMode)) {
            // The true flag shows the message on the action bar instead of in chat; non-players
            // only get the sound.
            if (entity instanceof Player player) player.displayClientMessage(
                    Component.translatable("trnightmare.pseudo_dragon_body.dragon_mode_blocked").withStyle(ChatFormatting.RED), true);
            // A null player sends the sound to every nearby client, including the caster.
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    TensuraSoundEvents.GENERIC_CAST_FAIL.get(),
                    SoundSource.PLAYERS, 1.0F, 1.0F);
            return true;
        }
        // Without Dragon Mode, the usual transformation checks decide the result.
        return ITransformation.super.failedToActivate(entity, mobEffect);
    }

    public void onEffectRemoved(LivingEntity entity, MobEffectInstance mobEffectInstance) {
    }

    /** True while this effect is active — for callers that bypass {@link #failedToActivate}. */
    public static boolean blocksDragonMode(LivingEntity entity) {
        // Only checks for presence; the level does not matter.
        return entity.hasEffect(NightmareMobEffects.TRUE_DRAGON_BODY);
    }
}
