/*
 * Holds tuning values for four altered skills, Cook, Guardian, Gravity and Hero, as ManasSubConfig
 * objects in public fields. It extends SplitSkillConfig, and its folder() and getFileName() return
 * the same path string.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class NightmareHandlerSkillConfig extends SplitSkillConfig {

    @Override protected String folder() {
        return "nightmare/ability/skill/nightmare_alterations";
    }
    public AlteredCook AlteredCook = new AlteredCook();
    public AlteredGuardian AlteredGuardian = new AlteredGuardian();
    public AlteredGravity AlteredGravity = new AlteredGravity();
    public AlteredHero AlteredHero = new AlteredHero();
    @Override
    public String getFileName() {
        return "nightmare/ability/skill/nightmare_alterations";
    }

    public static class AlteredCook extends ManasSubConfig {
        /**
         * At 1.5, a hit of 20 maps to 30 spiritual health damage.
         */
        @Comment("Multiplier for fate's Spiritual health damage compared to original damage dealt") public double hpReducedMultiplier = 1.5D;
        @Comment("Magicule Cost to activate Chaotic Fate.") public double magiculeCostFate = 1000.0D;
        @Comment("Cooldown for activating Chaotic Fate.") public int fateCooldown = 1;
    }

    public static class AlteredGuardian extends ManasSubConfig {
        @Comment("Multiplier for damage reflected back") public double reflectMultiplier = 0.5D;
        /**
         * This is a whole-number percentage rather than a share from 0 to 1, so 10 means 10 in
         * 100. With reflectMultiplier at 0.5, a reflected 20 damage returns 10.
         */
        @Comment("Chance to relfect damage back as a percentage.") public int reflectChance = 10;
    }

    public static class AlteredGravity extends ManasSubConfig {
        /**
         * Typed as float, unlike the double values elsewhere in this config.
         */
        @Comment("amount of gravity damage dealt") public float gravityDamage = 18.0F;
    }

    public static class AlteredHero extends ManasSubConfig {
        /**
         * 60 seconds is 1200 ticks at 20 ticks per second.
         */
        @Comment("length of time in Seconds that haki coat will last") public int coatDuration = 60;
    }

}
