/*
 * Holds the food properties for five essence items, each edible even when not hungry and giving 4
 * nutrition with a 0.3 saturation modifier.
 */
package com.github.ixrotro.trnightmare.main.food;

import net.minecraft.world.food.FoodProperties;

public class NightmareFoodProperties {

    private NightmareFoodProperties() {}

    private static FoodProperties createEssenceProperties() {
        return new FoodProperties.Builder()
                .alwaysEdible()
                .nutrition(4)
                .saturationModifier(0.3F)
                .build();
    }

    /**
     * Each constant is built by its own helper call, but all five carry identical values.
     */
    public static final FoodProperties HOLY_ESSENCE =  createEssenceProperties();
    public static final FoodProperties ELDER_ESSENCE =  createEssenceProperties();
    public static final FoodProperties SOUL_ESSENCE =  createEssenceProperties();
    public static final FoodProperties ENDER_ESSENCE =  createEssenceProperties();
    public static final FoodProperties LIFE_ESSENCE =  createEssenceProperties();

}
