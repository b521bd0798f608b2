/*
 * Defines the tuning values for the Envy and Lust engravement skills, with each skill in its own
 * ManasCore sub-config inside one config file. Unlike several sibling configs, it offers no static
 * accessor.
 */
package com.github.ixrotro.trnightmare.config.mechanic;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class NightmareEngravementsConfig extends ManasConfig {

    @Override
    public String getFileName() {
        return "nightmare/mechanic/skill/nightmare_engravements";
    }

    /**
     * This field's name becomes the section key for Envy's values inside the config file.
     */
    public EnvyEngravement ENVY_ENGRAVEMENT = new EnvyEngravement();

    public static class EnvyEngravement extends ManasSubConfig {
        @Comment("EP drained when Envy triggers.")
        public double epDrain = 100.0;
        /**
         * Stored as a double although it counts ticks.
         */
        @Comment("Cooldown in ticks between Envy Enchantment.")
        public double EnvyCooldown = 100.0;
    }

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
        /**
         * Example: if Lust drains 40 MP, the attacker gets 40 × 0.20 = 8 MP back.
         */
        @Comment("Percent of drained MP returned to attacker (0.2 = 20%).")
        public double mpReturnPercent = 0.20;
        @Comment("Percent of drained HP returned to attacker (0.2 = 20%).")
        public double hpReturnPercent = 0.20;
        /**
         * At the default of 40 ticks, Lust activates at most once every two seconds.
         */
        @Comment("Cooldown in ticks between Lust activations.")
        public int cooldownTicks = 40;
    }
}
