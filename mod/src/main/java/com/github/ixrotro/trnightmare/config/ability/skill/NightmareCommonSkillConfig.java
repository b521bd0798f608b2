/*
 * Gathers the settings for three common Nightmare skills, Inner World, Domicile and The Warden.
 * Each skill's settings are a ManasSubConfig nested class whose defaults live in that class, and a
 * public field of this class holds one fresh instance of each. The class extends SplitSkillConfig
 * and gives the same path string both from folder() and from getFileName().
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class NightmareCommonSkillConfig extends SplitSkillConfig {

    /**
     * folder() is the SplitSkillConfig hook. It returns exactly the same string as getFileName()
     * below.
     */
    @Override protected String folder() {
        return "nightmare/ability/skill/nightmare_common";
    }
    /**
     * Each field has the same name as its nested type. The field holds the values, and each one
     * starts as a new instance, so it carries the defaults written in the nested class.
     */
    public InnerWorld              InnerWorld              = new InnerWorld();
    public Domicile                Domicile                = new Domicile();
    public TheWarden               TheWarden              = new TheWarden();

    @Override
    public String getFileName() {
        return "nightmare/ability/skill/nightmare_common";
    }

    public static class InnerWorld extends ManasSubConfig {
        @Comment("EP requirement for natural learning.")        public double epAcquirement = 100000.0D;
        /**
         * Inner World has two separate gates: 100000 EP, and 1000 base max Magicules.
         */
        @Comment("Minimum base max magicule required to learn.") public double mpAcquirement = 1000.0D;
        @Comment("Magicule cost to activate.")                  public double magiculeCost   = 0.0D;
        @Comment("Cooldown in seconds after activation.")       public int    cooldown       = 10;
        /**
         * The comment's numbers come from the radius: 6 chunks either side of spawn is 2 × 6 = 12
         * chunks per side, and 12 × 16 blocks per chunk gives 192 blocks.
         */
        @Comment("Radius of each inner world in chunks, measured from its spawn. "
                + "A world border holds it there (6 = 12x12 chunks, 192x192 blocks). "
                + "0 removes the limit.") public int chunkRadius = 6;
    }

    /**
     * Every default in this type is zero. ItemEaten is a double that takes an int literal.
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

    public static class Domicile extends ManasSubConfig {
        /**
         * Domicile's gates are 2.5 times Inner World's EP (250000 against 100000) and 25 times its
         * Magicule floor (25000 against 1000).
         */
        @Comment("EP requirement for natural learning.")        public double epAcquirement = 250000.0D;
        @Comment("Minimum base max magicule required to learn.") public double mpAcquirement = 25000.0D;
        @Comment("Magicule cost to activate.")                  public double magiculeCost   = 0.0D;
        @Comment("Cooldown in seconds after activation.")       public int    cooldown       = 10;
    }
    public static class TheWarden extends ManasSubConfig {
        /**
         * The Warden's gates double Domicile's EP and Magicule values: 500000 and 50000.
         */
        @Comment("EP requirement for natural learning.")        public double epAcquirement = 500000.0D;
        @Comment("Minimum base max magicule required to learn.") public double mpAcquirement = 50000.0D;
        @Comment("Magicule cost to activate.")                  public double magiculeCost   = 0.0D;
        @Comment("Cooldown in seconds after activation.")       public int    cooldown       = 30;
        @Comment("Mastery gained per tick when other players are in your shopkeeper dimension.") public double masteryPerVisitorTick = 0.1D;
        @Comment("Mastery gained per door conversion.")         public double masteryPerDoorConversion = 0.5D;
        /**
         * 100 ticks is 5 seconds at 20 ticks per second.
         */
        @Comment("Ticks between mastery gains from visitors.")  public int    visitorMasteryInterval = 100;
    }

}
