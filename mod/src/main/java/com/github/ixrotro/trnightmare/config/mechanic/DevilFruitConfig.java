/*
 * Holds the Devil Fruit settings as public fields with defaults. get() serves them: it returns the
 * instance the ConfigRegistry has loaded or, when the lookup gives null, a default instance built
 * once, so callers always receive a non-null config.
 */
package com.github.ixrotro.trnightmare.config.mechanic;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;

/** Devil Fruit rarity and weakness. */
public class DevilFruitConfig extends ManasConfig {

    @Override
    public String getFileName() {
        return "nightmare/mechanic/devil_fruit";
    }

    /** Default values used when the {@code ConfigRegistry} has no loaded instance of this config. */
    private static final class Fallback {
        private static final DevilFruitConfig INSTANCE = new DevilFruitConfig();
    }

    /**
     * The Fallback holder class is initialized only on the first null lookup, so the default
     * instance is never built while a registered one exists.
     */
    public static DevilFruitConfig get() {
        DevilFruitConfig config = ConfigRegistry.getConfig(DevilFruitConfig.class);
        return config != null ? config : Fallback.INSTANCE;
    }

    @Comment("Whether Devil Fruits can drop at all.")
    public boolean enabled = true;

    @Comment("Chance (0..1) that harvesting fully grown Hipokute grass yields a Devil Fruit, when one is free.")
    public double dropChance = 0.002D;

    @Comment("Whether Devil Fruit users are weakened by water: they sink, slow down and cannot use their fruit's power while in it.")
    public boolean waterWeakness = true;

    @Comment("How fast a Devil Fruit user sinks in water, in blocks per tick.")
    public double sinkSpeed = 0.12D;

    @Comment("Share of movement speed a Devil Fruit user loses in water (0.5 = half speed).")
    public double waterSlow = 0.5D;

    @Comment("Whether a player who eats a second Devil Fruit dies, freeing both fruits to appear again.")
    public boolean secondFruitKills = true;
}
