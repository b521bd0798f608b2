/*
 * Holds the balance numbers for the Wind Reaping Edge spell in a single nested ManasSubConfig,
 * with its defaults as field initializers. Chant, dome and cooldown times are in seconds, but the
 * cut interval is in ticks.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class NightmareWindMagicConfig extends ManasConfig {
    @Override
    public String getFileName() {
        return "nightmare/ability/magic/wind";
    }

    // ====================================================================
    //   Wind Reaping Edge - a dome of wind blades that pulls in and cuts
    //   everyone inside.
    // ====================================================================
    public WindReapingEdge WindReapingEdge = new WindReapingEdge();

    public static class WindReapingEdge extends ManasSubConfig {
        @Comment("Chant time in seconds.")
        public int castTime = 4;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 1000000.0D;
        @Comment("Spell Radius")
        public double spellRadius = 48.0D;
        @Comment("The wind damage of each cut inside the dome.")
        public float cutDamage = 120.0F;
        /**
         * At 4 ticks between cuts, the default 2 second dome (40 ticks) spans ten cut intervals.
         * That is 1200 wind damage if each interval brings one cut of 120.
         */
        @Comment("Ticks between each cut inside the dome.")
        public int cutInterval = 4;
        @Comment("How long the dome of wind blades lasts in seconds.")
        public int domeSeconds = 2;
        @Comment("The radius of the dome in blocks.")
        public float domeRadius = 6.0F;
        /**
         * Mastery widens the dome from 6 to 9 blocks. That is 1.5 times the radius and about 3.4
         * times the volume.
         */
        @Comment("The radius of the dome in blocks once mastered.")
        public float masteredDomeRadius = 9.0F;
        @Comment("How hard the dome pulls targets into its center.")
        public double pull = 0.35D;
        @Comment("Cooldown in seconds.")
        public int cooldown = 20;
    }
}
