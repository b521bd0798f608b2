/*
 * Collects tuning for the Sunshine, Infinity, Gift and Laguna unique skills in one ManasConfig
 * stored under the path from getFileName. Sunshine's four ability modes are NightmareSkillModeTune
 * objects built by private static factory methods. Each factory starts from an all-zero tune and
 * sets only the fields its mode uses. The other values are flat fields on the nested sub-configs.
 * All defaults come from field initializers, so a freshly constructed config is complete without
 * the constructor doing any work.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

public class NightmareUniqueSkillConfig extends ManasConfig {
    public NightmareUniqueSkillConfig(ModConfigSpec.Builder ignoredBuilder) {
    }

    @Override
    public String getFileName() {
        return "nightmare/ability/skill/nightmare_unique";
    }

    public Sunshine Sunshine = new Sunshine();
    /**
     * Unlike the sibling fields, this one is named differently from its type, so
     * InfinitySettings.x refers to the nested type and values must be read through
     * infinitySettings.
     */
    public InfinitySettings infinitySettings = new InfinitySettings();
    public Gift Gift = new Gift();

    public static class Gift extends ManasSubConfig {
        @Comment("EP / magicule obtainment cost to acquire Gift.")
        public double epAcquirement = 75_000.0D;

        @Comment("Cooldown in ticks after adding a divine protection (Gift Creation, mode 0).")
        public int giftCreationCooldownTicks = 100;

        @Comment("Magicule cost to use Gift Creation (mode 0); 0 disables.")
        public double giftCreationMagiculeCost = 0.0D;
    }

    public static class Sunshine extends ManasSubConfig {
        @Comment("EP / magicule obtainment cost to acquire Sunshine.")
        public double epAcquirement = 100_000.0D;

        /**
         * Each factory call builds a new tune object, so separate Sunshine instances never share
         * one mode's mutable fields. A nested static class may call these private static methods
         * of its enclosing class.
         */
        @Comment("Roar mode: MP, damage, explosion radius (scalar), cooldown (ticks).")
        public NightmareSkillModeTune Roar = sunshineRoar();

        @Comment("Sun mode: MP, damage, explosion radius (scalar), cooldown (ticks).")
        public NightmareSkillModeTune Sun = sunshineSun();

        /**
         * With durationTicks 200, a hit every stormHitInterval (10) ticks and a surge every
         * stormSurgeInterval (20) ticks would give 20 hits and 10 surges over one cloud.
         */
        @Comment("Fire Storm mode: MP, primary hit damage, cloud duration (ticks), width/height (scalars), cooldown (ticks).")
        public NightmareSkillModeTune FireStorm = sunshineFireStorm();

        @Comment("Spiral mode: MP, barrier damage, size (scalar), cooldown (ticks).")
        public NightmareSkillModeTune Spiral = sunshineSpiral();

        // ----- Fire-storm timing / thresholds -----
        @Comment("Learn threshold for Fire Storm.")
        public int stormLearnThreshold = 100;

        @Comment("Mastery threshold for Fire Storm.")
        public int stormMasteryThreshold = 200;

        @Comment("Maximum targeting range for Storm mode.")
        public double stormRange = 30.0D;

        @Comment("Ticks between each Fire Storm hit.")
        public int stormHitInterval = 10;

        @Comment("Ticks between each Fire Storm surge.")
        public int stormSurgeInterval = 20;

        @Comment("Secondary magic damage per Fire Storm hit.")
        public float stormMagicDamage = 10f;

        @Comment("Fire Storm surge damage.")
        public float stormFireSurgeDamage = 30f;

        @Comment("Secondary surge magic damage.")
        public float stormMagicSurgeDamage = 15f;

        /**
         * 100 ticks is 5 seconds of burning.
         */
        @Comment("Burn ticks applied by Storm.")
        public int stormBurnTicks = 100;

        // ----- Spiral -----
        @Comment("Spiral barrier height.")
        public int spiralHeight = 5;

        // ----- Rhitta player buffs (time-of-day) -----
        @Comment("Attack bonus: sunrise")
        public double attackBonusSunrise = 4.0D;
        /**
         * Across attack, speed, health and armor, day and afternoon share the same values and noon
         * holds the peak. Moonrise and night are negative, so the bonus turns into a penalty then.
         */
        @Comment("Attack bonus: day")
        public double attackBonusDay = 6.0D;
        @Comment("Attack bonus: noon")
        public double attackBonusNoon = 10.0D;
        @Comment("Attack bonus: afternoon")
        public double attackBonusAfternoon = 6.0D;
        @Comment("Attack bonus: moonrise")
        public double attackBonusMoonrise = -2.0D;
        @Comment("Attack bonus: night")
        public double attackBonusNight = -4.0D;

        /**
         * ADD_MULTIPLIED_TOTAL multiplies the final attribute by 1 plus the amount. The player's
         * base walking speed of 0.1 becomes 0.1 × 1.20 = 0.12 at noon and 0.1 × 0.90 = 0.09 at
         * night.
         */
        @Comment("Speed bonus (ADD_MULTIPLIED_TOTAL): sunrise")
        public double speedBonusSunrise = 0.05D;
        @Comment("Speed bonus: day")
        public double speedBonusDay = 0.10D;
        @Comment("Speed bonus: noon")
        public double speedBonusNoon = 0.20D;
        @Comment("Speed bonus: afternoon")
        public double speedBonusAfternoon = 0.10D;
        @Comment("Speed bonus: moonrise")
        public double speedBonusMoonrise = -0.05D;
        @Comment("Speed bonus: night")
        public double speedBonusNight = -0.10D;

        @Comment("Max health bonus: sunrise")
        public double healthBonusSunrise = 4.0D;
        @Comment("Max health bonus: day")
        public double healthBonusDay = 8.0D;
        @Comment("Max health bonus: noon")
        public double healthBonusNoon = 16.0D;
        @Comment("Max health bonus: afternoon")
        public double healthBonusAfternoon = 8.0D;
        @Comment("Max health bonus: moonrise")
        public double healthBonusMoonrise = -2.0D;
        @Comment("Max health bonus: night")
        public double healthBonusNight = -4.0D;

        @Comment("Armor bonus: sunrise")
        public double armorBonusSunrise = 2.0D;
        @Comment("Armor bonus: day")
        public double armorBonusDay = 4.0D;
        @Comment("Armor bonus: noon")
        public double armorBonusNoon = 6.0D;
        @Comment("Armor bonus: afternoon")
        public double armorBonusAfternoon = 4.0D;
        @Comment("Armor bonus: moonrise")
        public double armorBonusMoonrise = -1.0D;
        @Comment("Armor bonus: night")
        public double armorBonusNight = -2.0D;

        // ----- Rhitta fire resist & glowing (toggle on/off) -----
        @Comment("Fire resistance duration when toggled on (ticks).")
        public int rhittaFireResistDuration = 1400;
        /**
         * The toggle grants 1400 ticks (70 seconds) of fire resistance, and refreshes use the
         * shorter 600 ticks (30 seconds).
         */
        @Comment("Fire resistance refresh duration (ticks).")
        public int rhittaFireResistRefresh = 600;
        @Comment("Glowing duration (ticks).")
        public int glowingDuration = 500;

        // ----- Rhitta flame damage percentage -----
        @Comment("Damage boost percent to Heat, Light and Fire while toggled (no Rhitta).")
        public int noRhittaDamagePercentage = 10;
        /**
         * The boost is an integer percentage: 25 with Rhitta against 10 without.
         */
        @Comment("Damage boost percent with Rhitta.")
        public int hasRhittaDamagePercentage = 25;
    }

    /**
     * Fields not set here keep their zero defaults, so Roar has no duration or level.
     * damageMastered also stays 0, which per that field's comment means damage is used whether
     * mastered or not; this holds for the other three factories too.
     */
    private static NightmareSkillModeTune sunshineRoar() {
        NightmareSkillModeTune t = new NightmareSkillModeTune();
        t.magiculeCost = 500.0D;
        t.damage = 20f;
        t.scalar = 2.0f;
        t.cooldownTicks = 100;
        return t;
    }

    private static NightmareSkillModeTune sunshineSun() {
        NightmareSkillModeTune t = new NightmareSkillModeTune();
        t.magiculeCost = 800.0D;
        t.damage = 40f;
        t.scalar = 5.0f;
        t.cooldownTicks = 160;
        return t;
    }

    private static NightmareSkillModeTune sunshineFireStorm() {
        NightmareSkillModeTune t = new NightmareSkillModeTune();
        t.magiculeCost = 1000.0D;
        t.damage = 20f;
        t.durationTicks = 200;
        t.scalar = 6.0f;
        t.scalar2 = 8.0f;
        t.cooldownTicks = 200;
        return t;
    }

    /**
     * Spiral is the costliest mode: 1500 magicules for 200 damage with an 800-tick (40-second)
     * cooldown, against Roar's 500 magicules, 20 damage and 100 ticks.
     */
    private static NightmareSkillModeTune sunshineSpiral() {
        NightmareSkillModeTune t = new NightmareSkillModeTune();
        t.magiculeCost = 1500.0D;
        t.damage = 200f;
        t.scalar = 4.5f;
        t.cooldownTicks = 800;
        return t;
    }

    public static class InfinitySettings extends ManasSubConfig {
        @Comment("EP obtainment cost to acquire Infinity.")
        public double epAcquirement = 150_000.0;

        @Comment("Magic Damage boost % while Infinity is in-slot (reserved / attribute hooks).")
        public double magicDamageBoostPercent = 10.0;

        /**
         * Stored as text because TOML has no UUID type. Code parsing it with UUID.fromString
         * throws IllegalArgumentException on malformed text, so edits must keep the standard
         * 8-4-4-4-12 hexadecimal layout.
         */
        @Comment("UUID for Magic Damage boost attribute modifier (TOML has no UUID type; use string).")
        public String magicDamageBoostId = "d1a3e2b1-8f2a-4c9b-9f1a-123456789abc";

        /**
         * cancelRange reaches a single target up to 20 away, while the shift-used area form covers
         * a radius of 12.
         */
        @Comment("Range for Absolute Cancel targeting.")
        public double cancelRange = 20.0;

        @Comment("Radius for AoE Absolute Cancel when shift-used.")
        public double cancelRadius = 12.0;

        /**
         * Chances are fractions of 1: over 20 exposures, 0.15 expects about 3 learned spells and
         * the mastered 0.35 about 7.
         */
        @Comment("Chance to learn magic when exposed to it.")
        public double learnChance = 0.15;

        @Comment("Chance to learn magic when Infinity is mastered.")
        public double learnChanceMastered = 0.35;

        @Comment("Range for learning magic from projectiles.")
        public double copyRangeMagic = 20.0;

        @Comment("Cooldown after successfully learning magic from a projectile.")
        public int copyCooldownSuccess = 40;

        @Comment("Cooldown after failing to learn magic from a projectile.")
        public int copyCooldownFail = 20;

        @Comment("Flat bonus damage when using Tensura magic while toggled.")
        public int tensuraMagicFlatBonus = 20;

        /**
         * Both Absolute Cancel values default to 0, so by default it has neither a magicule cost
         * nor a cooldown.
         */
        @Comment("Magicule cost for Absolute Cancel (mode 1); 0 = no cost.")
        public double absoluteCancelMagiculeCost = 0.0D;

        @Comment("Cooldown in ticks for Absolute Cancel after use.")
        public int absoluteCancelCooldownTicks = 0;
    }

    public Laguna Laguna = new Laguna();

    public static class Laguna extends ManasSubConfig {
        /**
         * The default is an empty unmodifiable list, so code extending it must assign a new list,
         * since add on a List.of result throws UnsupportedOperationException.
         */
        @Comment("List of banned Laguna Skills.")
        public List<String> bannedSkills = List.of(
        );

        /**
         * Entries are IDs in the trnightmare namespace, written as namespace:path.
         */
        @Comment("Permitted Laguna Skills.")
        public List<String> allowedSkills = List.of(
                "trnightmare:dark_blessing",
                "trnightmare:earth_blessing",
                "trnightmare:fire_blessing",
                "trnightmare:light_blessing",
                "trnightmare:water_blessing",
                "trnightmare:wind_blessing",
                "trnightmare:wind_reading"
        );
    }
}
