/*
 * Holds tunable numbers for a nine-stage demon race line, packaged as one ManasConfig that takes
 * its file name from getFileName and is marked @SyncToClient. Each stage is a nested subclass of
 * RaceConfig.Default whose public fields carry defaults and @Comment text. Lombok's class-level
 * @Getter adds a getter for every field the stage declares, such as getMinAura() or
 * getIntrinsicPool(). The outer class keeps one instance of each stage in a public field, so those
 * nine objects are the state other code reaches through this config. Every stage after the first
 * adds an EP threshold and a Soul Essence count for reaching it.
 */
package com.github.ixrotro.trnightmare.config.races.nanatsuraces;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;
import io.github.manasmods.tensura.config.race.RaceConfig;

import java.util.List;

import lombok.Getter;

/**
 * Only the outer class carries this annotation; the nested stage classes are not annotated
 * themselves and are reached through the outer class's fields.
 */
@SyncToClient
public class DemonClanConfig extends ManasConfig {
    /**
     * Each field reuses its type's simple name. Inside this class Java resolves a bare
     * LowerClassDemon to the field wherever a variable is allowed, so LowerClassDemon.minAura
     * reads this instance's value. The fields are public and non-final, so callers can replace a
     * stage object as well as change its values.
     */
    public LowerClassDemon LowerClassDemon = new LowerClassDemon();
    public MidClassDemon MidClassDemon = new MidClassDemon();
    public HighClassDemon HighClassDemon = new HighClassDemon();
    public DemonKnight DemonKnight = new DemonKnight();
    public KnightBlack KnightBlack = new KnightBlack();
    public TenCommandment TenCommandment = new TenCommandment();
    public HellRizer HellRizer = new HellRizer();
    public RoyalDemon RoyalDemon = new RoyalDemon();
    public DemonPrince DemonPrince = new DemonPrince();

    /**
     * Overrides the name that ManasConfig asks for; the value joins a folder prefix to a file stem
     * and has no extension.
     */
    @Override
    public String getFileName() {
        return "nightmare/race/demon_clan_config";
    }

    /**
     * First stage of the line and the only one with no epRequirement or essenceRequirement field,
     * so none of its fields gate entry into it. Its aura window of 2,000 to 6,000 spans 4,000 and
     * its magicule window of 4,000 to 9,000 spans 5,000, the narrowest windows of all nine stages.
     */
    @Getter
    public static class LowerClassDemon extends RaceConfig.Default {
        @Comment("Minimal aura.")
        public double minAura = 2_000;
        @Comment("Maximum aura.")
        public double maxAura = 6_000;
        @Comment("Minimal magicule.")
        public double minMagicule = 4_000;
        @Comment("Maximum magicule.")
        public double maxMagicule = 9_000;
        @Comment("Bonus Size.")
        public double size = 0.1;
        @Comment("Bonus Max Health.")
        public double maxHealth = 12;
        @Comment("Bonus Max Spiritual Health.")
        public double maxSpiritualHealth = 70;
        @Comment("Bonus Attack Damage.")
        public double attack = 0.25;
        /**
         * A negative bonus: at -0.2 this stage lowers attack speed. The penalty shrinks to -0.1 at
         * Mid Class and 0.0 at High Class, and the value is positive from Demon Knight on.
         */
        @Comment("Bonus Attack Speed.")
        public double attackSpeed = -0.2;
        @Comment("Bonus Knockback Resistance.")
        public double knockbackResistance = 0.05;
        @Comment("Bonus Movement Speed.")
        public double movementSpeed = 0.0;
        @Comment("Bonus Swimming Speed Multiplier.")
        public double swimSpeed = 0.0;
        /**
         * List.of returns an immutable list, so add or remove on this default throws; change the
         * pool by assigning a new list to the field. Entries use the namespace:path form, and all
         * of them here are in the tensura namespace.
         */
        @Comment("List of intrinsic skills Lower Class Demon can randomly receive.")
        public List<String> intrinsicPool = List.of(
                "tensura:self_regeneration",
                "tensura:magic_sense",
                "tensura:flame_manipulation"
        );

        /**
         * Defaults to 0 in all nine stages, even beside the three-entry pool above. Count and pool
         * are separate fields, so setting one does not adjust the other.
         */
        @Comment("How many intrinsic skills are rolled from the pool (if used).")
        public int intrinsicCount = 0;
    }

    /**
     * Second stage. Its windows start at or above the first stage's: min aura 6,000 equals Lower
     * Class max aura, and min magicule 10,000 is 1,000 above Lower Class max magicule 9,000.
     */
    @Getter
    public static class MidClassDemon extends RaceConfig.Default {
        /**
         * Held as a double, while essenceRequirement is an int count of items. The two are
         * independent fields, so raising one leaves the other unchanged.
         */
        @Comment("EP required to evolve from Lower Class Demon into Mid Class Demon (EvolutionRequirement.EPRequirement).")
        public double epRequirement = 45_000;
        @Comment("Soul Essence required to evolve from Lower Class Demon into Mid Class Demon (EvolutionRequirement.ItemConsumeRequirement).")
        public int essenceRequirement = 10;

        /**
         * Aura and magicule come as min/max pairs, and in every stage the min is below the max;
         * here the aura window runs from 6,000 to 14,000.
         */
        @Comment("Minimal aura.")
        public double minAura = 6_000;
        @Comment("Maximum aura.")
        public double maxAura = 14_000;
        @Comment("Minimal magicule.")
        public double minMagicule = 10_000;
        @Comment("Maximum magicule.")
        public double maxMagicule = 22_000;
        @Comment("Bonus Size.")
        public double size = 0.08;
        @Comment("Bonus Max Health.")
        public double maxHealth = 28;
        @Comment("Bonus Max Spiritual Health.")
        public double maxSpiritualHealth = 130;
        @Comment("Bonus Attack Damage.")
        public double attack = 0.45;
        @Comment("Bonus Attack Speed.")
        public double attackSpeed = -0.1;
        @Comment("Bonus Knockback Resistance.")
        public double knockbackResistance = 0.10;
        @Comment("Bonus Movement Speed.")
        public double movementSpeed = 0.0;
        @Comment("Bonus Swimming Speed Multiplier.")
        public double swimSpeed = 0.0;

        @Comment("Intrinsic pool (if used).")
        public List<String> intrinsicPool = List.of(
                "tensura:ultraspeed_regeneration"
        );
        @Comment("Intrinsic count (if used).")
        public int intrinsicCount = 0;
    }

    /**
     * Third stage, with thresholds of 80,000 EP and 15 essence. Movement and swim speed turn
     * non-zero here, at 0.01 and 0.02, after being 0.0 in both earlier stages.
     */
    @Getter
    public static class HighClassDemon extends RaceConfig.Default {
        @Comment("EP required to evolve from Mid Class Demon into High Class Demon (EvolutionRequirement.EPRequirement).")
        public double epRequirement = 80_000;
        @Comment("Soul Essence required to evolve from Mid Class Demon into High Class Demon (EvolutionRequirement.ItemConsumeRequirement).")
        public int essenceRequirement = 15;

        @Comment("Minimal aura.")
        public double minAura = 18_000;
        @Comment("Maximum aura.")
        public double maxAura = 40_000;
        @Comment("Minimal magicule.")
        public double minMagicule = 28_000;
        @Comment("Maximum magicule.")
        public double maxMagicule = 55_000;
        @Comment("Bonus Size.")
        public double size = 0.05;
        @Comment("Bonus Max Health.")
        public double maxHealth = 45;
        @Comment("Bonus Max Spiritual Health.")
        public double maxSpiritualHealth = 200;
        @Comment("Bonus Attack Damage.")
        public double attack = 0.65;
        @Comment("Bonus Attack Speed.")
        public double attackSpeed = 0.0;
        @Comment("Bonus Knockback Resistance.")
        public double knockbackResistance = 0.15;
        @Comment("Bonus Movement Speed.")
        public double movementSpeed = 0.01;
        @Comment("Bonus Swimming Speed Multiplier.")
        public double swimSpeed = 0.02;

        @Comment("Intrinsic pool (if used).")
        public List<String> intrinsicPool = List.of(
                "tensura:infinite_regeneration",
                "tensura:black_flame",
                "tensura:universal_perception"
        );
        @Comment("Intrinsic count (if used).")
        public int intrinsicCount = 0;
    }


    /**
     * Fourth stage and the first with an empty intrinsic pool. The EP threshold rises from 80,000
     * to 150,000, and the essence threshold doubles from 15 to 30.
     */
    @Getter
    public static class DemonKnight extends RaceConfig.Default {
        @Comment("EP required to evolve from High Class Demon into Demon Knight (EvolutionRequirement.EPRequirement).")
        public double epRequirement = 150_000;
        @Comment("Soul Essence required to evolve from High Class Demon into Demon Knight (EvolutionRequirement.ItemConsumeRequirement).")
        public int essenceRequirement = 30;

        @Comment("Minimal aura.")
        public double minAura = 45_000;
        @Comment("Maximum aura.")
        public double maxAura = 95_000;
        @Comment("Minimal magicule.")
        public double minMagicule = 60_000;
        @Comment("Maximum magicule.")
        public double maxMagicule = 120_000;
        @Comment("Bonus Size.")
        public double size = 0.05;
        /**
         * The Max Health bonus rises from the previous stage's 45 to 700, more than fifteen times
         * as much.
         */
        @Comment("Bonus Max Health.")
        public double maxHealth = 700;
        @Comment("Bonus Max Spiritual Health.")
        public double maxSpiritualHealth = 4800;
        @Comment("Bonus Attack Damage.")
        public double attack = 5.9;
        @Comment("Bonus Attack Speed.")
        public double attackSpeed = 0.05;
        @Comment("Bonus Knockback Resistance.")
        public double knockbackResistance = 0.20;
        @Comment("Bonus Movement Speed.")
        public double movementSpeed = 0.015;
        @Comment("Bonus Swimming Speed Multiplier.")
        public double swimSpeed = 0.03;

        /**
         * List.of() with no arguments gives an immutable empty list rather than null, so a loop
         * over this pool runs zero times without needing a null check.
         */
        @Comment("Intrinsic pool (if used).")
        public List<String> intrinsicPool = List.of();
        @Comment("Intrinsic count (if used).")
        public int intrinsicCount = 0;
    }

    @Getter
    public static class KnightBlack extends RaceConfig.Default {
        @Comment("EP required to evolve from Demon Knight into Knight Black (EvolutionRequirement.EPRequirement).")
        public double epRequirement = 250_000;
        @Comment("Soul Essence required to evolve from Demon Knight into Knight Black (EvolutionRequirement.ItemConsumeRequirement).")
        public int essenceRequirement = 50;

        @Comment("Minimal aura.")
        public double minAura = 120_000;
        @Comment("Maximum aura.")
        public double maxAura = 220_000;
        @Comment("Minimal magicule.")
        public double minMagicule = 150_000;
        @Comment("Maximum magicule.")
        public double maxMagicule = 280_000;
        @Comment("Bonus Size.")
        public double size = 0.03;
        @Comment("Bonus Max Health.")
        public double maxHealth = 950;
        @Comment("Bonus Max Spiritual Health.")
        public double maxSpiritualHealth = 3480;
        @Comment("Bonus Attack Damage.")
        public double attack = 1.15;
        @Comment("Bonus Attack Speed.")
        public double attackSpeed = 0.10;
        @Comment("Bonus Knockback Resistance.")
        public double knockbackResistance = 0.25;
        @Comment("Bonus Movement Speed.")
        public double movementSpeed = 0.02;
        @Comment("Bonus Swimming Speed Multiplier.")
        public double swimSpeed = 0.04;

        @Comment("Intrinsic pool (if used).")
        public List<String> intrinsicPool = List.of();
        @Comment("Intrinsic count (if used).")
        public int intrinsicCount = 0;
    }

    @Getter
    public static class TenCommandment extends RaceConfig.Default {
        @Comment("EP required to evolve from Knight Black into Ten Commandment (EvolutionRequirement.EPRequirement).")
        public double epRequirement = 350_000;
        @Comment("Soul Essence required to evolve from Knight Black into Ten Commandment (EvolutionRequirement.ItemConsumeRequirement).")
        public int essenceRequirement = 75;

        @Comment("Minimal aura.")
        public double minAura = 150_000;
        @Comment("Maximum aura.")
        public double maxAura = 320_000;
        @Comment("Minimal magicule.")
        public double minMagicule = 200_000;
        @Comment("Maximum magicule.")
        public double maxMagicule = 400_000;
        @Comment("Bonus Size.")
        public double size = 0.02;
        @Comment("Bonus Max Health.")
        public double maxHealth = 1_100;
        @Comment("Bonus Max Spiritual Health.")
        public double maxSpiritualHealth = 4_500;
        @Comment("Bonus Attack Damage.")
        public double attack = 8.25;
        @Comment("Bonus Attack Speed.")
        public double attackSpeed = 0.12;
        @Comment("Bonus Knockback Resistance.")
        public double knockbackResistance = 0.28;
        @Comment("Bonus Movement Speed.")
        public double movementSpeed = 0.02;
        @Comment("Bonus Swimming Speed Multiplier.")
        public double swimSpeed = 0.05;

        @Comment("Intrinsic pool (if used).")
        public List<String> intrinsicPool = List.of();
        @Comment("Intrinsic count (if used).")
        public int intrinsicCount = 0;
    }

    @Getter
    public static class HellRizer extends RaceConfig.Default {
        @Comment("EP required to evolve into Hell Rizer (EvolutionRequirement.EPRequirement).")
        public double epRequirement = 200_000;
        @Comment("Soul Essence required to evolve into Hell Rizer (EvolutionRequirement.ItemConsumeRequirement).")
        public int essenceRequirement = 45;

        @Comment("Minimal aura.")
        public double minAura = 100_000;
        @Comment("Maximum aura.")
        public double maxAura = 240_000;
        @Comment("Minimal magicule.")
        public double minMagicule = 140_000;
        @Comment("Maximum magicule.")
        public double maxMagicule = 300_000;
        @Comment("Bonus Size.")
        public double size = 0.04;
        @Comment("Bonus Max Health.")
        public double maxHealth = 1_000;
        @Comment("Bonus Max Spiritual Health.")
        public double maxSpiritualHealth = 6_000;
        @Comment("Bonus Attack Damage.")
        public double attack = 1.2;
        @Comment("Bonus Attack Speed.")
        public double attackSpeed = 0.1;
        @Comment("Bonus Knockback Resistance.")
        public double knockbackResistance = 0.26;
        @Comment("Bonus Movement Speed.")
        public double movementSpeed = 0.02;
        @Comment("Bonus Swimming Speed Multiplier.")
        public double swimSpeed = 0.04;

        @Comment("Intrinsic pool (if used).")
        public List<String> intrinsicPool = List.of();
        @Comment("Intrinsic count (if used).")
        public int intrinsicCount = 0;
    }

    /**
     * Eighth stage, also with no stage named to evolve from. Its size bonus is 0.0, as in Demon
     * Prince. All seven earlier stages have positive size values, falling from 0.1 to 0.02 by Ten
     * Commandment, with Hell Rizer at 0.04.
     */
    @Getter
    public static class RoyalDemon extends RaceConfig.Default {
        @Comment("EP required to evolve into Royal Demon (EvolutionRequirement.EPRequirement).")
        public double epRequirement = 400_000;
        @Comment("Soul Essence required to evolve into Royal Demon (EvolutionRequirement.ItemConsumeRequirement).")
        public int essenceRequirement = 90;

        @Comment("Minimal aura.")
        public double minAura = 200_000;
        @Comment("Maximum aura.")
        public double maxAura = 450_000;
        @Comment("Minimal magicule.")
        public double minMagicule = 280_000;
        @Comment("Maximum magicule.")
        public double maxMagicule = 520_000;
        @Comment("Bonus Size.")
        public double size = 0.0;
        @Comment("Bonus Max Health.")
        public double maxHealth = 850;
        @Comment("Bonus Max Spiritual Health.")
        public double maxSpiritualHealth = 4_520;
        @Comment("Bonus Attack Damage.")
        public double attack = 1.40;
        @Comment("Bonus Attack Speed.")
        public double attackSpeed = 0.15;
        @Comment("Bonus Knockback Resistance.")
        public double knockbackResistance = 0.32;
        @Comment("Bonus Movement Speed.")
        public double movementSpeed = 0.025;
        @Comment("Bonus Swimming Speed Multiplier.")
        public double swimSpeed = 0.06;

        @Comment("Intrinsic pool (if used).")
        public List<String> intrinsicPool = List.of();
        @Comment("Intrinsic count (if used).")
        public int intrinsicCount = 0;
    }

    /**
     * Ninth and last stage. It has the largest values in the file for EP (600,000), essence (150),
     * every aura and magicule bound, max and spiritual health, attack speed, knockback resistance,
     * and movement and swim speed. Only its attack bonus is exceeded, by Ten Commandment's 8.25.
     */
    @Getter
    public static class DemonPrince extends RaceConfig.Default {
        @Comment("EP required to evolve into Demon Prince (EvolutionRequirement.EPRequirement).")
        public double epRequirement = 600_000;
        @Comment("Soul Essence required to evolve into Demon Prince (EvolutionRequirement.ItemConsumeRequirement).")
        public int essenceRequirement = 150;

        @Comment("Minimal aura.")
        public double minAura = 350_000;
        @Comment("Maximum aura.")
        public double maxAura = 700_000;
        @Comment("Minimal magicule.")
        public double minMagicule = 450_000;
        @Comment("Maximum magicule.")
        public double maxMagicule = 850_000;
        @Comment("Bonus Size.")
        public double size = 0.0;
        @Comment("Bonus Max Health.")
        public double maxHealth = 1_200;
        @Comment("Bonus Max Spiritual Health.")
        public double maxSpiritualHealth = 6_650;
        @Comment("Bonus Attack Damage.")
        public double attack = 1.65;
        @Comment("Bonus Attack Speed.")
        public double attackSpeed = 0.18;
        @Comment("Bonus Knockback Resistance.")
        public double knockbackResistance = 0.36;
        @Comment("Bonus Movement Speed.")
        public double movementSpeed = 0.03;
        @Comment("Bonus Swimming Speed Multiplier.")
        public double swimSpeed = 0.07;

        /**
         * As in the five stages before it, the pool is empty and the count is 0; the Lombok
         * getters return these field values directly.
         */
        @Comment("Intrinsic pool (if used).")
        public List<String> intrinsicPool = List.of();
        @Comment("Intrinsic count (if used).")
        public int intrinsicCount = 0;
    }

}
