/*
 * Supplies default settings for two dark-magic spells, each a nested ManasSubConfig subclass held
 * in a public field of the same name. The overrides hand the SplitSkillConfig base a folder, a
 * file name and a legacy source path, leaving the file handling to that base.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import com.github.ixrotro.trnightmare.config.ability.skill.SplitSkillConfig;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

import java.nio.file.Files;
import java.nio.file.Path;

public class NightmareDarkMagicConfig extends SplitSkillConfig {
    @Override
    protected String folder() {
        return "nightmare/ability/magic/dark";
    }

    @Override
    protected Path legacySource() {
        // Read the shared file when it still exists, otherwise its retired copy.
        Path shared = getConfigPath();
        // Checked on each call, not cached.
        return Files.exists(shared) ? shared : retired(shared);
    }

    @Override
    protected boolean retiresLegacy() {
        return false;
    }

    @Override
    public String getFileName() {
        return "nightmare/ability/magic/nuclear";
    }

    public NightmareDarkMagicConfig.Forbidden Forbidden = new NightmareDarkMagicConfig.Forbidden();

    /**
     * Mastery doubles magic damage from 50 to 100 and raises soul damage from 150 to 250; cast
     * time, cost and core duration have no mastered variant.
     */
    public static class Forbidden extends ManasSubConfig {
        @Comment("Cast time in seconds.")
        public int castTime = 4;
        @Comment("Magicule Cost to cast.")
        public double magiculeCost = 5000;

        @Comment("The magic damage of the blast.")
        public float magicDamage = 50f;

        @Comment("The magic damage of the blast (Mastered).")
        public float magicDamageMastered = 100f;

        @Comment("The soul damage of the blast.")
        public float shpDamage = 150f;

        @Comment("The soul damage of the blast (Mastered).")
        public float shpDamageMastered = 250f;

        @Comment("The duraction of Core Damage Effect in seconds.")
        public int coreDuration = 4;
    }

    public NightmareDarkMagicConfig.NihilisticBanish NihilisticBanish = new NightmareDarkMagicConfig.NihilisticBanish();

    /**
     * Mastering cuts the cast from 5 to 2 seconds and the cost by 275000 magicules, about 32
     * percent; the damage fields have no mastered variant.
     */
    public static class NihilisticBanish extends ManasSubConfig {
        @Comment("Cast time in seconds.")
        public int castTime = 5;
        @Comment("Cast time in seconds (Mastered).")
        public int castTimeMastered = 2;
        @Comment("Cooldown in seconds.")
        public int cooldown = 200;
        @Comment("Magicule Cost to cast.")
        public double magiculeCost = 850000;
        @Comment("Magicule Cost to cast (Mastered).")
        public double magiculeCostMastered = 575000;

        @Comment("Burst magic damage dealt at the end of banishment.")
        public float magicDamage = 2800f;

        /**
         * Unlike the single burst in magicDamage this applies per second, so its total grows with
         * the banishment length, which no field here sets.
         */
        @Comment("Spiritual damage dealt every second during banishment.")
        public float shpDamage = 800f;
    }
}
