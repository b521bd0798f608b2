/*
 * Holds the food settings for the mod's consumables. The five essences share one recipe: always
 * edible, 4 nutrition and a 0.3 saturation modifier, with each built as its own instance. Demon
 * blood gives no food and applies corrosion.
 */
package com.github.ixrotro.trnightmare.item;

import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.food.FoodProperties;

public class NightmareFoodProperties {
    public static final FoodProperties HOLY_ESSENCE = createEssenceProperties();
    public static final FoodProperties ELDER_ESSENCE = createEssenceProperties();
    public static final FoodProperties SOUL_ESSENCE = createEssenceProperties();
    public static final FoodProperties ENDER_ESSENCE = createEssenceProperties();
    public static final FoodProperties LIFE_ESSENCE = createEssenceProperties();

    public static final FoodProperties DEMON_BLOOD = new FoodProperties.Builder()
            .alwaysEdible().nutrition(0).saturationModifier(0.0f)
            .effect(() -> new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.CORROSION), 100, 0), 1.0f)
            .build();

    private static FoodProperties createEssenceProperties() {
        return new FoodProperties.Builder()
                .alwaysEdible().nutrition(4).saturationModifier(0.3f)
                .build();
    }

    private NightmareFoodProperties() {}
}
