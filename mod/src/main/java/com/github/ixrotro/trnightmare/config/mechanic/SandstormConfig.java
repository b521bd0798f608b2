/*
 * Configures sandstorms in two sub-configs. Weather sets how often and how long storms run and how
 * far players can see, and SandMagic sets the bonuses for sand spells cast during a storm. get()
 * returns the registered config or a shared default built on first use.
 */
package com.github.ixrotro.trnightmare.config.mechanic;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class SandstormConfig extends ManasConfig {

    /**
     * The holder class delays building the default until get() falls back to it.
     */
    private static final class Fallback {
        private static final SandstormConfig INSTANCE = new SandstormConfig();
    }

    @Override
    public String getFileName() {
        return "nightmare/mechanic/sandstorm";
    }

    /**
     * Returns the registered config instance, or a shared default one when ManasCore's config
     * registry has none.
     */
    public static SandstormConfig get() {
        SandstormConfig config = ConfigRegistry.getConfig(SandstormConfig.class);
        // A null result from the registry is replaced with the shared default, so callers need no
        // null check.
        return config != null ? config : Fallback.INSTANCE;
    }

    /**
     * Each sub-config is its own section of the file, keyed by these field names.
     */
    public Weather Weather = new Weather();
    public SandMagic SandMagic = new SandMagic();

    public static class Weather extends ManasSubConfig {
        @Comment("Whether sandstorms happen at all. They blow only in biomes tagged trnightmare:sandstorm_biomes (deserts and badlands).")
        public boolean enabled = true;

        /**
         * The calm length lies between this and maxClearTicks. The defaults give one to three
         * in-game days.
         */
        @Comment("Shortest calm between two sandstorms, in ticks (24000 = one day).")
        public int minClearTicks = 24000;

        @Comment("Longest calm between two sandstorms, in ticks.")
        public int maxClearTicks = 72000;

        /**
         * At 20 ticks per second, storms last 3,600 to 12,000 ticks by default, which is three to
         * ten minutes.
         */
        @Comment("Shortest sandstorm, in ticks.")
        public int minStormTicks = 3_600;

        @Comment("Longest sandstorm, in ticks.")
        public int maxStormTicks = 12_000;

        @Comment("Whether the storm only counts under open sky; caves and roofs shelter you from it.")
        public boolean needsOpenSky = true;

        @Comment("How far you can see inside a sandstorm, in blocks.")
        public float viewDistance = 22.0f;
    }

    public static class SandMagic extends ManasSubConfig {
        @Comment("Damage multiplier for Sand Devil Slayer magic and Sand Make and Sand Molding spells cast inside a sandstorm.")
        public float damageMultiplier = 1.35f;

        @Comment("Whether sand magic cast inside a sandstorm pierces earth resistance and Earth Attack Nullification.")
        public boolean bypassEarthNullification = true;

        /**
         * According to this field's own comment, a level of 2 is what pierces nullification.
         */
        @Comment("The resistance bypass level sand magic gets in a sandstorm (2 pierces nullification).")
        public float bypassLevel = 2.0f;
    }
}
