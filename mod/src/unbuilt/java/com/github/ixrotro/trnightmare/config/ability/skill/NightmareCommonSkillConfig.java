/*
 * Declares the common skill category's settings as a ManasConfig whose getFileName reports the
 * slash-separated path nightmare/ability/skill/nightmare_common. Its nested TemplateSkill groups
 * numeric per-skill settings that all default to zero.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class NightmareCommonSkillConfig extends ManasConfig {
    @Override
    public String getFileName() { return "nightmare/ability/skill/nightmare_common";}

    public static class TemplateSkill extends ManasSubConfig {
        @Comment("EP Requirement for Learning.")
        public double epAcquirement = 0.0;
        @Comment("Magicule Cost to activate.")
        public double magiculeCost = 0.0;
        /**
         * Duration counts ticks while cooldown counts seconds: at 20 ticks per second, a 5-second
         * effect is 100 here but a 5-second cooldown is 5.
         */
        @Comment("Primary duration in ticks.")
        public int duration = 0;
        @Comment("Primary effect level.")
        public int level = 0;
        @Comment("Cooldown in seconds.")
        public int cooldown = 0;
        @Comment("Item eaten requirement.")
        public double ItemEaten = 0.0;
        @Comment("The Max Zoom Multiplier.")
        public int maxZoom = 0;
        @Comment("The Max Bonus Presence Sense Radius when mastered.")
        public int maxSenseRadius = 0;
    }

}
