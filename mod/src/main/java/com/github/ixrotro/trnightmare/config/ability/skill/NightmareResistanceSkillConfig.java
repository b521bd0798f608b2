/*
 * Declares a config for Nightmare resistance skills, kept at the path getFileName() returns. It
 * extends ManasConfig directly and has no field of its own. It only nests TemplateSkill, whose
 * defaults are all zero.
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

    /**
     * This has the same fields and zero defaults as the TemplateSkill nested in
     * NightmareCommonSkillConfig, but the two are separate types.
     */
    public static class TemplateSkill extends ManasSubConfig {
        @Comment("EP Requirement for Learning.") public double epAcquirement = 0.0D;
        @Comment("Magicule Cost to activate.")  public double magiculeCost   = 0.0D;
        @Comment("Primary duration in ticks.")  public int    duration      = 0;
        @Comment("Primary effect level.")       public int    level         = 0;
        @Comment("Cooldown in seconds.")        public int    cooldown      = 0;
        @Comment("Item eaten requirement.")     public double ItemEaten     = 0;
        @Comment("The Max Zoom Multiplier.")    public int    maxZoom       = 0;
        @Comment("The Max Bonus Presence Sense Radius when mastered.") public int maxSenseRadius= 0;
    }
}
