/*
 * Holds the tunable values for the blood rite spells, with one nested ManasSubConfig group per
 * rite plus a General group of rules shared by the rites. get() asks ConfigRegistry for the
 * registered instance and, when that lookup returns null, falls back to a default-valued instance
 * built once. Most rites list a cast time in ticks, a magicule cost, a health cost spilled by the
 * caster and a cooldown in seconds. BloodTithe has no cast fields at all and instead describes
 * orbs dropped by Bleeding enemies that die.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import com.github.ixrotro.trnightmare.config.ability.skill.SplitSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasSubConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

/**
 * Config for the blood rite spells.
 */
@SyncToClient
public class NightmareBloodRiteConfig extends SplitSkillConfig {

    @Override
    public String getFileName() {
        return "nightmare/ability/magic/blood_rites";
    }

    public static NightmareBloodRiteConfig get() {
        NightmareBloodRiteConfig config = ConfigRegistry.getConfig(NightmareBloodRiteConfig.class);
        // A null from the registry yields the shared fallback, so callers can read fields without
        // a null check. Any change made to the fallback is seen by every later caller that also
        // receives it.
        return config != null ? config : Fallback.INSTANCE;
    }

    /** Default instance returned when no config is registered. */
    private static final class Fallback {
        /**
         * Holding the instance in a nested class means it is created only when Fallback is first
         * touched, which happens only on the null branch of get(). Java class initialisation also
         * makes that creation happen once, even across threads.
         */
        private static final NightmareBloodRiteConfig INSTANCE = new NightmareBloodRiteConfig();
    }

    /**
     * Each field shares its name with its type, as in the blood magic config. General holds
     * settings that apply across the rite groups below.
     */
    public General General = new General();
    public CrimsonThorns CrimsonThorns = new CrimsonThorns();
    public BloodPuppet BloodPuppet = new BloodPuppet();
    public SanguinePact SanguinePact = new SanguinePact();
    public HaemalCrown HaemalCrown = new HaemalCrown();
    public BloodTithe BloodTithe = new BloodTithe();
    public BloodMark BloodMark = new BloodMark();

    /** Shared rules for the blood rites. */
    public static class General extends ManasSubConfig {
        @Comment("If false, a blood rite fails instead of letting its health cost kill the caster.")
        public boolean selfDamageCanKill = false;
        /**
         * With 1.25, a rite dealing 80 damage deals 100 once mastered.
         */
        @Comment("Damage multiplier for every blood rite once that rite is mastered.")
        public float masteredDamageMultiplier = 1.25f;
    }

    public static class CrimsonThorns extends ManasSubConfig {
        @Comment("Cast time in ticks.")
        public int castTicks = 10;
        @Comment("Magicule cost.")
        public double magiculeCost = 8000.0;
        @Comment("Health the caster spills to cast.")
        public float healthCost = 4;
        @Comment("Cooldown in seconds.")
        public int cooldown = 10;
        @Comment("Range in blocks to the looked-at target.")
        public double range = 24;
        @Comment("Base damage of the thorns.")
        public float damage = 72.5f;
        @Comment("Extra damage fraction per Bleeding level (Bleeding I = 1 level) on the target.")
        public float bonusPerBleedLevel = 0.25f;
        @Comment("Minimum flat extra damage if the target is Bleeding at all; the larger of this and the per-level bonus is used.")
        public float bleedingFlatBonus = 29;
        @Comment("If true, the thorns consume the target's Bleeding.")
        public boolean consumeBleeding = true;
    }

    public static class BloodPuppet extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 30;
        @Comment("Magicule cost.")
        public double magiculeCost = 40000.0;
        @Comment("Health the caster spills to cast.")
        public float healthCost = 8;
        @Comment("Cooldown in seconds.")
        public int cooldown = 45;
        @Comment("Range in blocks to the looked-at target.")
        public double range = 16;
        /**
         * A target with 50 max health qualifies once it drops below 20 health, even without
         * Bleeding.
         */
        @Comment("Target must be Bleeding or below this fraction (0..1) of its max health.")
        public double healthThreshold = 0.4;
        /**
         * 100 ticks is 5 seconds of control at 20 ticks per second.
         */
        @Comment("How long the puppet is controlled, in ticks.")
        public int durationTicks = 100;
        @Comment("Range in blocks the caster can point a puppeted mob at a new victim.")
        public double commandRange = 24;
        @Comment("Radius in blocks a puppeted mob looks for the caster's enemies when the caster is not looking at one.")
        public double fallbackRadius = 16;
        @Comment("Navigation speed of a puppeted mob walking to the caster's look point.")
        public double mobWalkSpeed = 1.2;
        @Comment("Blocks per tick a puppeted player is dragged in the caster's look direction.")
        public double playerDragSpeed = 0.11;
        @Comment("The puppet breaks if the caster and the puppet are farther apart than this many blocks.")
        public double breakDistance = 40;
    }

    public static class SanguinePact extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 40;
        @Comment("Magicule cost.")
        public double magiculeCost = 40000.0;
        @Comment("Health the caster spills to cast.")
        public float healthCost = 10;
        @Comment("Cooldown in seconds.")
        public int cooldown = 90;
        @Comment("Range in blocks to the looked-at ally or nearest subordinate.")
        public double range = 16;
        @Comment("How long the pact lasts, in ticks.")
        public int durationTicks = 600;
        /**
         * At 0.5, a partner hit for 20 damage moves 10 of it to the other partner.
         */
        @Comment("Fraction (0..1) of incoming damage moved to the linked partner.")
        public double damageShare = 0.5;
        @Comment("Fraction (0..1) of healing one partner receives that also heals the other.")
        public double healShare = 0.5;
        @Comment("The pact breaks if the partners are farther apart than this many blocks.")
        public double breakDistance = 32;
    }

    public static class HaemalCrown extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 60;
        @Comment("Magicule cost to put on the crown.")
        public double magiculeCost = 52500.0;
        @Comment("Cooldown in seconds.")
        public int cooldown = 180;
        @Comment("How long the crown lasts, in ticks.")
        public int durationTicks = 400;
        /**
         * A spell costing 8,000 magicules costs 8 health while crowned. One costing 400 would come
         * to 0.4 and is raised to minimumHealthCost, 1.
         */
        @Comment("Magicules of spell cost converted into 1 health while crowned.")
        public double magiculePerHealth = 1000.0;
        @Comment("Minimum health a crowned spell costs.")
        public float minimumHealthCost = 1.0f;
        @Comment("Damage multiplier for spells paid in health and for every blood-school spell while crowned.")
        public float damageMultiplier = 1.5f;
    }

    public static class BloodTithe extends ManasSubConfig {
        @Comment("Radius in blocks around the caster in which Bleeding enemies that die drop a blood orb.")
        public double radius = 16.0;
        @Comment("Ticks a blood orb hovers before homing in on the caster.")
        public int hoverTicks = 10;
        @Comment("Fraction (0..1) of the caster's max health each orb restores.")
        public double healFraction = 0.04;
        @Comment("Magicules each orb restores.")
        public double magicule = 500.0;
        /**
         * With 6 orbs per 200-tick window, one window restores at most 6 × 4% = 24% of max health
         * and 6 × 500 = 3,000 magicules.
         */
        @Comment("Most orbs a caster can draw in each window.")
        public int maxOrbs = 6;
        @Comment("Length of the orb window in ticks.")
        public int windowTicks = 200;
        @Comment("Ticks before an orb that never reaches its caster evaporates.")
        public int orbLifeTicks = 200;
    }

    public static class BloodMark extends ManasSubConfig {
        @Comment("Cast time in ticks.")
        public int castTicks = 10;
        @Comment("Magicule cost.")
        public double magiculeCost = 400.0;
        @Comment("Health the caster spills to cast.")
        public float healthCost = 1;
        @Comment("Cooldown in seconds.")
        public int cooldown = 5;
        @Comment("Range in blocks to the looked-at entity.")
        public double range = 32;
        @Comment("How long a mark lasts, in ticks.")
        public int durationTicks = 1200;
        /**
         * With 3 marks held, marking a fourth entity drops the oldest; each mark otherwise ends
         * after 1,200 ticks, which is 60 seconds.
         */
        @Comment("Most marks a caster can hold at once; the oldest is replaced.")
        public int maxMarks = 3;
    }
}
