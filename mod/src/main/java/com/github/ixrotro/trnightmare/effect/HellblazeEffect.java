/*
 * Black-flame damage over time: once a second the holder is hurt for amplifier + 1. The player
 * recorded as the effect's source is credited when there is one. Two listed items cure it.
 */
package com.github.ixrotro.trnightmare.effect;

import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraEffectsCompat;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.item.TensuraConsumableItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class HellblazeEffect extends TensuraMobEffect {
    public HellblazeEffect(MobEffectCategory mobEffectCategory, int color) {
        super(mobEffectCategory, color);
    }

    @Override
    public boolean applyEffectTick(LivingEntity livingEntity, int amplifier) {
        // Amplifier 0 deals 1 damage per hit, amplifier 2 deals 3.
        float damageAmount = amplifier + 1;

        Player sourceEntity = TensuraEffectsCompat.getEffectSource(livingEntity, this);
        // With no recorded source player, the level-based ambient black-flame source is used
        // instead.
        if (sourceEntity == null) {
            livingEntity.hurt(LegacyTensuraDamageSources.blackFlameAmbient(livingEntity.level()), damageAmount);
        } else {
            livingEntity.hurt(LegacyTensuraDamageSources.blackFlame(sourceEntity), damageAmount);
        }

        return true;
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // True when the remaining duration is a multiple of 20, once per second.
        return duration % 20 == 0;
    }

    /**
     * A new list is built on each call.
     */
    public List<ItemStack> getCurativeItems() {
        final var itemStacks = new ArrayList<ItemStack>();
        itemStacks.add(new ItemStack(TensuraConsumableItems.BUCKET_OF_CATTLEDEER_MILK.get()));
        itemStacks.add(new ItemStack(TensuraConsumableItems.SILVER_APPLE.get()));

        return itemStacks;
    }
}
