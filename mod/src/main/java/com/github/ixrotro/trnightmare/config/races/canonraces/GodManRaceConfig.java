/*
 * Holds the God Man race's stat settings as a single nested GodMan object in one config file. Each
 * stat is declared once, with Lombok's @Getter generating a public getter such as getMinAura that
 * returns the field directly.
 */
package com.github.ixrotro.trnightmare.config.races.canonraces;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;
import io.github.manasmods.tensura.config.race.RaceConfig;

import lombok.Getter;

@SyncToClient
public class GodManRaceConfig extends ManasConfig {

    /**
     * The only settings object here, and the field carries the same name as its type.
     */
    public GodMan GodMan = new GodMan();

    @Override
    public String getFileName() {
        return "nightmare/race/god_man_race_config";
    }

    /**
     * Unlike the fox tiers, no subclass hides these fields, so the generated getters need no
     * reflection to return this class's values.
     */
    public static class GodMan extends RaceConfig.Default {

        @Comment("Minimal aura.")
        @Getter
        public double minAura = 5000.0;
        @Comment("Maximum aura.")
        @Getter
        public double maxAura = 8000.0;

        @Comment("Minimal magicule.")
        @Getter
        public double minMagicule = 10000.0;
        @Comment("Maximum magicule.")
        @Getter
        public double maxMagicule = 15000.0;

        @Comment("Bonus Max Health.")
        @Getter
        public double maxHealth = 1750.0;
        @Comment("Bonus Max Spiritual Health.")
        @Getter
        public double maxSpiritualHealth = 10500.0;

        @Comment("Bonus Attack Damage.")
        @Getter
        public double attack = 20.0;
        @Comment("Bonus Attack Speed.")
        @Getter
        public double attackSpeed = 5.0;

        @Comment("Bonus Size.")
        @Getter
        public double size = 0.0;

        @Comment("Bonus Knockback Resistance.")
        @Getter
        public double knockbackResistance = 0.0;

        @Comment("Bonus Movement Speed.")
        @Getter
        public double movementSpeed = 0.05;
        @Comment("Bonus Swimming Speed Multiplier.")
        @Getter
        public double swimSpeed = 0.0;
    }
}
