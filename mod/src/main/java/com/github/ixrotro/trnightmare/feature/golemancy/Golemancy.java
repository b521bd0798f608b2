/*
 * Static helpers for the construct code: crystalCharge turns an item stack into a charge amount
 * read fresh from GolemancyConfig on every call, and isMentalEffect checks an effect against a
 * fixed set of registered status effects. The only state is that set, which is filled on the first
 * isMentalEffect call.
 */
package com.github.ixrotro.trnightmare.feature.golemancy;

import com.github.ixrotro.trnightmare.config.ability.magic.GolemancyConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Small shared helpers for the Golemancy construct system. */
public final class Golemancy {

    private Golemancy() {
    }

    /**
     * The charge a magic crystal provides, by its quality (never negative). Anything that is not a low, medium or
     * high quality magic crystal reads as 0.
     */
    public static double crystalCharge(ItemStack stack) {
        if (stack.isEmpty()) {
            return 0;
        }
        GolemancyConfig cfg = GolemancyConfig.get();
        Item item = stack.getItem();
        // Items are matched by identity against the registered crystals. A negative configured
        // charge is clamped, so a setting of -5 reads as 0.
        if (item == TensuraMobDropItems.LOW_QUALITY_MAGIC_CRYSTAL.get()) {
            return Math.max(0, cfg.lowCrystalCharge);
        }
        if (item == TensuraMobDropItems.MEDIUM_QUALITY_MAGIC_CRYSTAL.get()) {
            return Math.max(0, cfg.mediumCrystalCharge);
        }
        if (item == TensuraMobDropItems.HIGH_QUALITY_MAGIC_CRYSTAL.get()) {
            return Math.max(0, cfg.highCrystalCharge);
        }
        return 0;
    }

    /** Mind-altering status effects, built lazily on first use. */
    private static Set<MobEffect> mental;

    public static boolean isMentalEffect(Holder<MobEffect> effect) {
        // Set.of throws on duplicate elements, so every listed effect must resolve to a distinct
        // object or this first call fails.
        if (mental == null) {
            mental = Set.of(TensuraMobEffects.FEAR.get(), TensuraMobEffects.HYPNOSIS.get(),
                    TensuraMobEffects.INSANITY.get(), TensuraMobEffects.CONFUSION.get(),
                    TensuraMobEffects.MIND_CONTROL.get(), TensuraMobEffects.SLEEP.get(),
                    NightmareMobEffects.COWARD.get(), NightmareMobEffects.MADNESS.get(),
                    NightmareMobEffects.MEMORY_LOSS.get(), NightmareMobEffects.DRAGONMADDNESS.get(),
                    NightmareMobEffects.TEMPTATION_MARKED.get());
        }
        // The holder is unwrapped to its effect value, so any holder wrapping one of these effects
        // matches.
        return mental.contains(effect.value());
    }
}
