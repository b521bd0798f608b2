/*
 * Defines five tiers of a Chimera race line, in the order Lesser, Greater, Golden, Lord and
 * Divine, as one client-synced ManasConfig. Each tier is a RaceConfig.Default subclass with its
 * own aura and magicule ranges, flat stat bonuses, a pool of namespaced intrinsic skill ids and a
 * count of skills to take from that pool. Going up the tiers, most values rise. Each skill pool
 * repeats the previous tier's entries in the same order before adding new ones, so the pools hold
 * 8, 13, 19, 22 and 26 entries against counts of 2 to 6. Lombok's class-level @Getter gives each
 * tier a getter per field, with one field excepted.
 */
package com.github.ixrotro.trnightmare.config.races.noncanonraces;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;
import io.github.manasmods.tensura.config.race.RaceConfig;

import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;

@SyncToClient
public class ChimeraConfig extends ManasConfig {
    /**
     * There is one instance per tier, and each field has the same name as its nested class; a
     * tier's values are reached through these fields.
     */
    public LesserChimera LesserChimera = new LesserChimera();
    public GreaterChimera GreaterChimera = new GreaterChimera();
    public GoldenChimera GoldenChimera = new GoldenChimera();
    public ChimeraLord ChimeraLord = new ChimeraLord();
    public DivineChimera DivineChimera = new DivineChimera();

    @Override
    public String getFileName() {
        // This file goes under a tensura/race folder, not under the nightmare folder that the
        // engravement config uses.
        return "tensura/race/chimera_config";
    }

    // ──────────────────────  LESSER CHIMERA ────────────────────── \\
    @Getter
    public static class LesserChimera extends RaceConfig.Default {
        // stats
        @Comment("Minimal aura.")
        public double minAura = 1500;
        /**
         * minAura and maxAura bound a range, 1500 to 2500 for this tier. No code in this class
         * keeps the minimum below the maximum, so an edited file must keep that order itself.
         */
        @Comment("Maximum aura.")
        public double maxAura = 2500;
        @Comment("Minimal magicule.")
        public double minMagicule = 3000;
        @Comment("Maximum magicule.")
        public double maxMagicule = 4500;
        /**
         * This tier has the largest size bonus, 0.4. It drops to 0.2 for Greater and to 0.0 from
         * Golden on.
         */
        @Comment("Bonus Size.")
        public double size = 0.4;
        @Comment("Bonus Max Health.")
        public double maxHealth = 18;
        @Comment("Bonus Max Spiritual Health.")
        public double maxSpiritualHealth = 80;
        @Comment("Bonus Attack Damage.")
        public double attack = 0.3;
        /**
         * The value is negative, so this tier loses attack speed. Later tiers raise it to 0.0,
         * 0.2, 0.4 and 0.4.
         */
        @Comment("Bonus Attack Speed.")
        public double attackSpeed = -0.3;
        @Comment("Bonus Knockback Resistance.")
        public double knockbackResistance = 0.05;
        @Comment("Bonus Movement Speed.")
        public double movementSpeed = 0.0;
        @Comment("Bonus Swimming Speed Multiplier.")
        public double swimSpeed = 0.00;

        // intrinsic skills
        @Comment("List of intrinsic skills Lesser Chimera can randomly receive.")
        public List<String> intrinsicPool = List.of(
                "tensura:absorb_and_dissolve",
                "tensura:beast_transformation",
                "tensura:dragon_ear",
                "tensura:dragon_eye",
                "tensura:dragon_mode",
                "tensura:dragon_skin",
                "tensura:giantification",
                "tensura:water_breathing"
        );
        /**
         * This is 2 draws from the 8-entry pool above. The List.of default is immutable and
         * rejects null entries, so code that changes a pool must build a new list.
         */
        @Comment("How many intrinsic skills a Lesser Chimera receives from the pool.")
        public int intrinsicCount = 2;
    }

    // ──────────────────────  GREATER CHIMERA ────────────────────── \\
    @Getter
    public static class GreaterChimera extends RaceConfig.Default {
        // evolution
        @Comment("EP requirement to evolve into Greater Chimera.")
        public double epRequirement = 20000;

        // stats
        @Comment("Minimal aura.")
        public double minAura = 8000;
        /**
         * Greater's aura range of 8000 to 15000 and magicule range of 12000 to 25000 both start
         * above Lesser's maximums. The same holds from each tier to the next up to Lord, so those
         * four default ranges never overlap.
         */
        @Comment("Maximum aura.")
        public double maxAura = 15000;
        @Comment("Minimal magicule.")
        public double minMagicule = 12000;
        @Comment("Maximum magicule.")
        public double maxMagicule = 25000;
        @Comment("Bonus Size.")
        public double size = 0.2;
        /**
         * Max health rises through 18, 50, 120 and 300 from Lesser to Lord, and spiritual health
         * through 80, 180, 500 and 2000.
         */
        @Comment("Bonus Max Health.")
        public double maxHealth = 50;
        @Comment("Bonus Max Spiritual Health.")
        public double maxSpiritualHealth = 180;
        @Comment("Bonus Attack Damage.")
        public double attack = 0.8;
        @Comment("Bonus Attack Speed.")
        public double attackSpeed = 0.0;
        @Comment("Bonus Knockback Resistance.")
        public double knockbackResistance = 0.15;
        /**
         * The movement bonus starts at 0.010 here and climbs by 0.010 per tier to 0.030 for Lord
         * and Divine; Lesser has 0.0.
         */
        @Comment("Bonus Movement Speed.")
        public double movementSpeed = 0.010;
        @Comment("Bonus Swimming Speed Multiplier.")
        public double swimSpeed = 0.050;

        // intrinsic skills
        @Comment("List of intrinsic skills Greater Chimera can randomly receive.")
        public List<String> intrinsicPool = List.of(
                "tensura:absorb_and_dissolve",
                "tensura:beast_transformation",
                "tensura:dragon_ear",
                "tensura:dragon_eye",
                "tensura:dragon_mode",
                "tensura:dragon_skin",
                "tensura:giantification",
                "tensura:water_breathing",
                "tensura:corrosion",
                "tensura:self_regeneration",
                "tensura:voice_cannon",
                "tensura:snake_eye",
                "tensura:ultra_instinct"
        );
        /**
         * This is 3 draws from a 13-entry pool. Its first eight entries match the Lesser pool in
         * order, and the five from corrosion to ultra_instinct are new at this tier.
         */
        @Comment("How many intrinsic skills a Greater Chimera receives.")
        public int intrinsicCount = 3;
    }

    // ──────────────────────  GOLDEN CHIMERA ────────────────────── \\
    @Getter
    public static class GoldenChimera extends RaceConfig.Default {
        // evolution
        @Comment("EP requirement to evolve into Arch Chimera.")
        public double epRequirement = 120000;

        // stats
        @Comment("Minimal aura.")
        public double minAura = 30000;
        /**
         * Golden's ranges are 30000 to 60000 aura and 60000 to 120000 magicule, so its magicule
         * ceiling equals the epRequirement value just above.
         */
        @Comment("Maximum aura.")
        public double maxAura = 60000;
        @Comment("Minimal magicule.")
        public double minMagicule = 60000;
        @Comment("Maximum magicule.")
        public double maxMagicule = 120000;
        /**
         * From this tier up, the size bonus stays at 0.0, so a chimera gains no size beyond
         * Greater.
         */
        @Comment("Bonus Size.")
        public double size = 0.0;
        @Comment("Bonus Max Health.")
        public double maxHealth = 120;
        @Comment("Bonus Max Spiritual Health.")
        public double maxSpiritualHealth = 500;
        @Comment("Bonus Attack Damage.")
        public double attack = 1.5;
        @Comment("Bonus Attack Speed.")
        public double attackSpeed = 0.2;
        @Comment("Bonus Knockback Resistance.")
        public double knockbackResistance = 0.3;
        @Comment("Bonus Movement Speed.")
        public double movementSpeed = 0.020;
        @Comment("Bonus Swimming Speed Multiplier.")
        public double swimSpeed = 0.100;

        // intrinsic skills
        @Comment("List of intrinsic skills Golden Chimera can randomly receive.")
        public List<String> intrinsicPool = List.of(
                "tensura:absorb_and_dissolve",
                "tensura:beast_transformation",
                "tensura:dragon_ear",
                "tensura:dragon_eye",
                "tensura:dragon_mode",
                "tensura:dragon_skin",
                "tensura:giantification",
                "tensura:water_breathing",
                "tensura:corrosion",
                "tensura:self_regeneration",
                "tensura:voice_cannon",
                "tensura:snake_eye",
                "tensura:ultra_instinct",
                "tensura:shadow_motion",
                "tensura:sticky_steel_thread",
                "tensura:abnormal_condition_resistance",
                "tensura:magic_resistance",
                "tensura:pain_resistance",
                "tensura:poison_resistance"
        );
        /**
         * This is 4 draws from 19 entries: Greater's 13 plus six new ones, shadow_motion through
         * poison_resistance.
         */
        @Comment("How many intrinsic skills a Golden Chimera receives.")
        public int intrinsicCount = 4;
    }

    // ──────────────────────  CHIMERA LORD ────────────────────── \\
    @Getter
    public static class ChimeraLord extends RaceConfig.Default {
        // stats
        @Comment("Minimal aura.")
        public double minAura = 150000;
        /**
         * Unlike Greater and Golden, Chimera Lord declares no epRequirement field of its own.
         */
        @Comment("Maximum aura.")
        public double maxAura = 300000;
        @Comment("Minimal magicule.")
        public double minMagicule = 200000;
        @Comment("Maximum magicule.")
        public double maxMagicule = 400000;
        @Comment("Bonus Size.")
        public double size = 0.0;
        @Comment("Bonus Max Health.")
        public double maxHealth = 300;
        @Comment("Bonus Max Spiritual Health.")
        public double maxSpiritualHealth = 2000;
        @Comment("Bonus Attack Damage.")
        public double attack = 2.5;
        @Comment("Bonus Attack Speed.")
        public double attackSpeed = 0.4;
        @Comment("Bonus Knockback Resistance.")
        public double knockbackResistance = 0.5;
        @Comment("Bonus Movement Speed.")
        public double movementSpeed = 0.030;
        @Comment("Bonus Swimming Speed Multiplier.")
        public double swimSpeed = 0.200;

        // intrinsic skills
        @Comment("List of intrinsic skills Chimera Lord can randomly receive.")
        public List<String> intrinsicPool = List.of(
                "tensura:absorb_and_dissolve",
                "tensura:beast_transformation",
                "tensura:dragon_ear",
                "tensura:dragon_eye",
                "tensura:dragon_mode",
                "tensura:dragon_skin",
                "tensura:giantification",
                "tensura:water_breathing",
                "tensura:corrosion",
                "tensura:self_regeneration",
                "tensura:voice_cannon",
                "tensura:snake_eye",
                "tensura:ultra_instinct",
                "tensura:shadow_motion",
                "tensura:sticky_steel_thread",
                "tensura:abnormal_condition_resistance",
                "tensura:magic_resistance",
                "tensura:pain_resistance",
                "tensura:poison_resistance",
                "tensura:black_lightning",
                "tensura:thermal_fluctuation_resistance",
                "tensura:ultraspeed_regeneration"
        );
        @Comment("How many intrinsic skills a Chimera Lord receives.")
        @Getter(AccessLevel.NONE)
        public int intrinsicCount = 5;
    }

    // ──────────────────────  DIVINE CHIMERA ────────────────────── \\
    @Getter
    public static class DivineChimera extends RaceConfig.Default {
        // stats
        @Comment("Minimal aura.")
        public double minAura = 150000;
        /**
         * Divine's aura and magicule ranges and every stat bonus default to exactly the Lord's
         * values, so by default the two tiers differ only in skill pool and count.
         */
        @Comment("Maximum aura.")
        public double maxAura = 300000;
        @Comment("Minimal magicule.")
        public double minMagicule = 200000;
        @Comment("Maximum magicule.")
        public double maxMagicule = 400000;
        @Comment("Bonus Size.")
        public double size = 0.0;
        @Comment("Bonus Max Health.")
        public double maxHealth = 300;
        @Comment("Bonus Max Spiritual Health.")
        public double maxSpiritualHealth = 2000;
        @Comment("Bonus Attack Damage.")
        public double attack = 2.5;
        @Comment("Bonus Attack Speed.")
        public double attackSpeed = 0.4;
        @Comment("Bonus Knockback Resistance.")
        public double knockbackResistance = 0.5;
        @Comment("Bonus Movement Speed.")
        public double movementSpeed = 0.030;
        @Comment("Bonus Swimming Speed Multiplier.")
        public double swimSpeed = 0.200;

        // intrinsic skills
        @Comment("List of intrinsic skills Divine Chimera can randomly receive.")
        public List<String> intrinsicPool = List.of(
                "tensura:absorb_and_dissolve",
                "tensura:beast_transformation",
                "tensura:dragon_ear",
                "tensura:dragon_eye",
                "tensura:dragon_mode",
                "tensura:dragon_skin",
                "tensura:giantification",
                "tensura:water_breathing",
                "tensura:corrosion",
                "tensura:self_regeneration",
                "tensura:voice_cannon",
                "tensura:snake_eye",
                "tensura:ultra_instinct",
                "tensura:shadow_motion",
                "tensura:sticky_steel_thread",
                "tensura:abnormal_condition_resistance",
                "tensura:magic_resistance",
                "tensura:pain_resistance",
                "tensura:poison_resistance",
                "tensura:black_lightning",
                "tensura:thermal_fluctuation_resistance",
                "tensura:ultraspeed_regeneration",
                "tensura:divine_berserker",
                "tensura:starved",
                "tensura:titanification",
                "tensura:infinite_regeneration"
        );
        /**
         * This is 6 draws from 26 entries: the Lord's 22 plus divine_berserker, starved,
         * titanification and infinite_regeneration.
         */
        @Comment("How many intrinsic skills a Divine Chimera receives.")
        public int intrinsicCount = 6;
    }
}
