/*
 * Holds the balance numbers for four water and ice spells: Healing Waters, Hateful Shiver, Frozen
 * Armory and Temperature Drop. Each spell is a nested ManasSubConfig with its defaults in field
 * initializers, and the outer ManasConfig holds one public instance of each. Chant and cooldown
 * times are in whole seconds. Unlike the void and white dragon configs, this class declares no
 * static get().
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class NightmareWaterMagicConfig extends ManasConfig {
    @Override
    public String getFileName() {
        return "nightmare/ability/magic/water";
    }

    // ====================================================================
    //   Healing Waters - restores health to those around the caster.
    // ====================================================================
    public HealingWaters HealingWaters = new HealingWaters();

    public static class HealingWaters extends ManasSubConfig {
        @Comment("Spell Radius")
        public double spellRadius = 12.0D;
        @Comment("Health restored per magicule.")
        public double healthPerMagicule = 5.0D;
        /**
         * At 5 health per magicule, the cap of 100 per second is reached by 20 magicules' worth of
         * healing in one second.
         */
        @Comment("The max health restored per second.")
        public double maxHealthPerSecond = 100.0D;
    }

    // ====================================================================
    //   Hateful Shiver - traps its target in a freezing funnel of water
    //   and encases it.
    // ====================================================================
    public HatefulShiver HatefulShiver = new HatefulShiver();

    public static class HatefulShiver extends ManasSubConfig {
        @Comment("Chant time in seconds.")
        public int castTime = 4;
        /**
         * Costs here run far higher than in the void config: 750,000 against at most 12,000 there.
         */
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 750000.0D;
        @Comment("Spell Radius")
        public double spellRadius = 48.0D;
        @Comment("The water damage of the funnel.")
        public float damage = 900.0F;
        @Comment("The encase duration in seconds.")
        public int encaseSeconds = 2;
        @Comment("Cooldown in seconds.")
        public int cooldown = 15;
    }

    // ====================================================================
    //   Frozen Armory - forges ice weapons; the Frozen Longsword freezes
    //   what it sweeps.
    // ====================================================================
    public FrozenArmory FrozenArmory = new FrozenArmory();

    public static class FrozenArmory extends ManasSubConfig {
        @Comment("Chant time in seconds.")
        public int castTime = 3;
        /**
         * Charged per weapon forged. The default of 1,450,000 is nearly twice the Hateful Shiver
         * cost.
         */
        @Comment("Magicule cost to forge a weapon.")
        public double magiculeCost = 1450000.0D;
        @Comment("The freeze duration of the Frozen Longsword in seconds.")
        public int sweepFreezeSeconds = 2;
        @Comment("Cooldown in seconds.")
        public int cooldown = 5;
    }

    // ====================================================================
    //   Temperature Drop - drops an iceberg onto the area.
    // ====================================================================
    public TemperatureDrop TemperatureDrop = new TemperatureDrop();

    public static class TemperatureDrop extends ManasSubConfig {
        /**
         * Ten seconds is the longest chant in this file. The iceberg's 8 block impact radius is
         * small next to its 64 block spell radius.
         */
        @Comment("Chant time in seconds.")
        public int castTime = 10;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 2250000.0D;
        @Comment("Spell Radius")
        public double spellRadius = 64.0D;
        @Comment("The ice damage of the iceberg.")
        public float damage = 1000.0F;
        @Comment("The impact radius of the iceberg in blocks.")
        public float impactRadius = 8.0F;
        @Comment("Cooldown in seconds.")
        public int cooldown = 30;
    }
}
