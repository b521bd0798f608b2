/*
 * Holds the tunable numbers for two engravement effects, Envy and Lust, as a ManasConfig whose
 * public fields are grouped into one sub-config object per effect, each field paired with its
 * @Comment description.
 */
package com.github.ixrotro.trnightmare.config.mechanic;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class NightmareEngravementsConfig extends ManasConfig {
    @Override
    public String getFileName() {
        // This is the relative path, with no extension, under which the base config class keeps
        // this file, inside a nightmare/ability/skill folder.
        return "nightmare/ability/skill/nightmare_engravements";
    }

    // ── ENVY ENGRAVEMENT ──────────────────────────────────────────────────────

    public EnvyEngravement ENVY_ENGRAVEMENT = new EnvyEngravement();

    public static class EnvyEngravement extends ManasSubConfig {
        @Comment("EP drained when Envy triggers.")
        public double epDrain = 100;
        /**
         * This is in ticks, so the default 100 is 5 seconds at the game's standard 20 ticks per
         * second; unlike Lust's cooldownTicks it is a double.
         */
        @Comment("Cooldown in ticks between Envy Enchantment.")
        public double EnvyCooldown = 100;
    }

    // ── LUST ENGRAVEMENT ──────────────────────────────────────────────────────

    public LustEngravement LUST_ENGRAVEMENT = new LustEngravement();

    public static class LustEngravement extends ManasSubConfig {
        @Comment("MP drained per level of Lust.")
        public double mpDrainPerLevel = 8.0;
        @Comment("EP drained when Lust triggers.")
        public double epLustDrain = 100.0;
        @Comment("Base HP drained.")
        public double hpDrainBase = 1.0;
        @Comment("HP drained per level.")
        public double hpDrainPerLevel = 0.5;
        @Comment("Percent of drained MP returned to attacker (0.2 = 20%).")
        public double mpReturnPercent = 0.20;
        @Comment("Percent of drained HP returned to attacker (0.2 = 20%).")
        public double hpReturnPercent = 0.20;
        @Comment("Cooldown in ticks between Lust activations.")
        public int cooldownTicks = 40;
    }

}
