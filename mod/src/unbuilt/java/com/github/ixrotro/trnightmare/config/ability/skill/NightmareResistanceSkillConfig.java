/*
 * Declares a ManasConfig whose getFileName gives the relative path for storing its values. It also
 * declares a nested TemplateSkill sub-config that groups acquisition, cost, timing and
 * sense-related numbers for a skill. All TemplateSkill fields default to zero.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class NightmareResistanceSkillConfig extends ManasConfig {
    @Override
    public String getFileName() {
        return "nightmare/ability/skill/nightmare_resist";
    }

    public static class TemplateSkill extends ManasSubConfig {
        @Comment("EP Requirement for Learning.")
        public double epAcquirement = 0.0d;
        @Comment("Magicule Cost to activate.")
        public double magiculeCost = 0.0d;
        @Comment("Primary duration in ticks.")
        public int duration = 0;
        @Comment("Primary effect level.")
        public int level = 0;
        /**
         * Unlike duration, which is in ticks, this value is in seconds; at the game's 20 ticks per
         * second, 5 here equals 100 ticks.
         */
        @Comment("Cooldown in seconds.")
        public int cooldown = 0;
        @Comment("Item eaten requirement.")
        public double ItemEaten = 0.0d;
        @Comment("The Max Zoom Multiplier.")
        public int maxZoom = 0;
        @Comment("The Max Bonus Presence Sense Radius when mastered.")
        public int maxSenseRadius = 0;
    }

}
