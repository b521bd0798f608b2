/*
 * Deals black-flame damage to its holder at a fixed interval. The damage is credited to the player
 * recorded as the effect's source when one is found, and otherwise falls back to an ambient
 * black-flame source tied to the entity's level. Two consumable items are listed as cures.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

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
import net.minecraft.world.level.ItemLike;

public class HellblazeEffect extends TensuraMobEffect {
    public HellblazeEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    public boolean applyEffectTick(LivingEntity livingEntity, int amplifier) {
        // Damage grows with level: amplifier 0 deals 1 and amplifier 2 deals 3 on each tick of the
        // effect.
        float damage = (float)amplifier + 1.0F;
        Player source = TensuraEffectsCompat.getEffectSource(livingEntity, this);
        if (source == null) {
            livingEntity.hurt(LegacyTensuraDamageSources.blackFlameAmbient(livingEntity.level()), damage);
        } else {
            livingEntity.hurt(LegacyTensuraDamageSources.blackFlame(source), damage);
        }

        return true;
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Fires once every 20 ticks of remaining duration, which is once per second at the normal
        // tick rate.
        return duration % 20 == 0;
    }

    public List<ItemStack> getCurativeItems() {
        // A new list is built on every call, holding one stack of each cure item.
        ArrayList<ItemStack> itemStacks = new ArrayList<>();
        itemStacks.add(new ItemStack((ItemLike)TensuraConsumableItems.BUCKET_OF_CATTLEDEER_MILK.get()));
        itemStacks.add(new ItemStack((ItemLike)TensuraConsumableItems.SILVER_APPLE.get()));
        return itemStacks;
    }
}
