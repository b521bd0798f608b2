/*
 * Holds the tunable numbers for five chimera race tiers in one config object. Each tier is a
 * nested class extending RaceConfig.Default, and the outer class owns one instance of each, built
 * from the defaults written here. Every tier has the same fields: aura and magicule ranges, flat
 * stat bonuses, a pool of skill ids and a count of how many skills come from that pool. Only the
 * Greater and Golden tiers add an EP requirement. Lombok's @Getter on each tier generates
 * accessors for its fields, except the Chimera Lord's intrinsicCount, and each skill pool repeats
 * the previous tier's pool before adding new ids.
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
     * All five fields are initialised when a ChimeraConfig is constructed, so a fresh object holds
     * every tier at the defaults below; each field shares its name with its type.
     */
    public LesserChimera LesserChimera = new LesserChimera();
    public GreaterChimera GreaterChimera = new GreaterChimera();
    public GoldenChimera GoldenChimera = new GoldenChimera();
    public ChimeraLord ChimeraLord = new ChimeraLord();
    public DivineChimera DivineChimera = new DivineChimera();

    /**
     * The returned path shares the nightmare/race prefix with NextGenerationConfig's, which keeps
     * the race configs grouped together.
     */
    public String getFileName() {
        return "nightmare/race/chimera_config";
    }

    /**
     * Lowest tier: its aura, magicule, health, spiritual health and attack defaults are the
     * smallest of the five tiers. Unlike the Greater and Golden tiers, it has no epRequirement
     * field.
     */
    @Getter
    public static class LesserChimera extends RaceConfig.Default {
        /**
         * Every tier pairs a minimum with a maximum, and in each tier the defaults keep the
         * minimum below the maximum, here 1500 to 2500 aura.
         */
        @Comment("Minimal aura.")
        public double minAura = 1500;

        @Comment("Maximum aura.")
        public double maxAura = 2500;

        @Comment("Minimal magicule.")
        public double minMagicule = 3000;

        @Comment("Maximum magicule.")
        public double maxMagicule = 4500;

        /**
         * The size bonus shrinks as tiers rise: 0.4 here, 0.2 at Greater and 0.0 from Golden on.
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
         * This is the only negative bonus in the class. A Lesser Chimera starts at -0.3 attack
         * speed, which becomes 0.0 at Greater and turns positive from Golden on.
         */
        @Comment("Bonus Attack Speed.")
        public double attackSpeed = -0.3;

        @Comment("Bonus Knockback Resistance.")
        public double knockbackResistance = 0.05;

        /**
         * Movement and swim bonuses are zero at this tier and first become positive at Greater,
         * with 0.01 and 0.05.
         */
        @Comment("Bonus Movement Speed.")
        public double movementSpeed = 0.0;

        @Comment("Bonus Swimming Speed Multiplier.")
        public double swimSpeed = 0.0;

        /**
         * The pool is an immutable List.of list of namespaced ids, so add or remove calls made on
         * this list at runtime throw UnsupportedOperationException. It holds eight ids, and each
         * later tier lists these eight first.
         */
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
         * Two of the eight ids. In every tier the default count stays below the pool size: 2/8,
         * 3/13, 4/19, 5/22 and 6/26.
         */
        @Comment("How many intrinsic skills a Lesser Chimera receives from the pool.")
        public int intrinsicCount = 2;
    }

    /**
     * Second tier, and the first of the two tiers that carry an epRequirement.
     */
    @Getter
    public static class GreaterChimera extends RaceConfig.Default {
        /**
         * 20000 EP, one sixth of the Golden tier's 120000.
         */
        @Comment("EP requirement to evolve into Greater Chimera.")
        public double epRequirement = 20000;

        @Comment("Minimal aura.")
        public double minAura = 8000;

        @Comment("Maximum aura.")
        public double maxAura = 15000;

        @Comment("Minimal magicule.")
        public double minMagicule = 12000;

        @Comment("Maximum magicule.")
        public double maxMagicule = 25000;

        @Comment("Bonus Size.")
        public double size = 0.2;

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

        @Comment("Bonus Movement Speed.")
        public double movementSpeed = 0.01;

        @Comment("Bonus Swimming Speed Multiplier.")
        public double swimSpeed = 0.05;

        /**
         * Thirteen ids: the Lesser pool's eight followed by five additions, starting at corrosion.
         */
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

        @Comment("How many intrinsic skills a Greater Chimera receives.")
        public int intrinsicCount = 3;
    }

    @Getter
    public static class GoldenChimera extends RaceConfig.Default {
        /**
         * 120000 EP, six times the Greater tier's 20000; no higher tier in this class declares an
         * EP field.
         */
        @Comment("EP requirement to evolve into Arch Chimera.")
        public double epRequirement = 120000;

        @Comment("Minimal aura.")
        public double minAura = 30000;

        @Comment("Maximum aura.")
        public double maxAura = 60000;

        @Comment("Minimal magicule.")
        public double minMagicule = 60000;

        @Comment("Maximum magicule.")
        public double maxMagicule = 120000;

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
        public double movementSpeed = 0.02;

        @Comment("Bonus Swimming Speed Multiplier.")
        public double swimSpeed = 0.1;

        /**
         * Nineteen ids: the Greater pool's thirteen plus six additions, starting at shadow_motion,
         * most of them resistances.
         */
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

        @Comment("How many intrinsic skills a Golden Chimera receives.")
        public int intrinsicCount = 4;
    }

    /**
     * Chimera Lord has no epRequirement field. Its aura and magicule ranges, attack speed,
     * knockback resistance, movement and swim bonuses equal DivineChimera's. The two tiers differ
     * only in health, spiritual health, attack, pool and count.
     */
    @Getter
    public static class ChimeraLord extends RaceConfig.Default {
        @Comment("Minimal aura.")
        public double minAura = 150000;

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
        public double movementSpeed = 0.03;

        @Comment("Bonus Swimming Speed Multiplier.")
        public double swimSpeed = 0.2;

        /**
         * Twenty-two ids: the Golden pool's nineteen plus black_lightning,
         * thermal_fluctuation_resistance and ultraspeed_regeneration.
         */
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

    /**
     * Top tier. It shares the Lord's ranges but has higher health (950 vs 300), spiritual health
     * (8000 vs 2000) and attack (4.5 vs 2.5).
     */
    @Getter
    public static class DivineChimera extends RaceConfig.Default {
        @Comment("Minimal aura.")
        public double minAura = 150000;

        @Comment("Maximum aura.")
        public double maxAura = 300000;

        @Comment("Minimal magicule.")
        public double minMagicule = 200000;

        @Comment("Maximum magicule.")
        public double maxMagicule = 400000;

        @Comment("Bonus Size.")
        public double size = 0.0;

        @Comment("Bonus Max Health.")
        public double maxHealth = 950;

        @Comment("Bonus Max Spiritual Health.")
        public double maxSpiritualHealth = 8000;

        @Comment("Bonus Attack Damage.")
        public double attack = 4.5;

        @Comment("Bonus Attack Speed.")
        public double attackSpeed = 0.4;

        @Comment("Bonus Knockback Resistance.")
        public double knockbackResistance = 0.5;

        @Comment("Bonus Movement Speed.")
        public double movementSpeed = 0.03;

        @Comment("Bonus Swimming Speed Multiplier.")
        public double swimSpeed = 0.2;

        /**
         * Twenty-six ids, the largest pool: the Lord's twenty-two plus four additions, starting at
         * divine_berserker.
         */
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
         * Six of the 26 ids, one more than the Lord's count.
         */
        @Comment("How many intrinsic skills a Divine Chimera receives.")
        public int intrinsicCount = 6;
    }
}
