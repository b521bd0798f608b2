/*
 * Holds the default numbers for twelve Goddess Clan race tiers as one ManasConfig object whose
 * public fields each point to a nested settings class. Every nested class extends
 * RaceConfig.Default and has the same twelve stat fields: aura and magicule ranges, plus bonuses
 * for size, health, spiritual health, attack, attack speed, knockback resistance, movement speed
 * and swim speed. Every tier except LowerClassGoddess adds an existence-point requirement, and
 * some tiers add holy or daemon essence counts. Lombok's @Getter makes a getter for each stat
 * field, but the requirement fields opt out with AccessLevel.NONE. Every value is a mutable public
 * field with a literal default, and nothing here checks or links the values.
 */
package com.github.ixrotro.trnightmare.config.races.nanatsuraces;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.tensura.config.race.RaceConfig;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * Root config object: each of its twelve fields is created eagerly at construction, so none starts
 * null. A field shares its name with its nested type, which Java allows because field and type
 * names are resolved separately.
 */
public class GoddessClanConfig extends ManasConfig {
    /**
     * Entry tier and the only nested class with no epRequirement or essence field.
     */
    public GoddessClanConfig.LowerClassGoddess LowerClassGoddess = new GoddessClanConfig.LowerClassGoddess();
    public GoddessClanConfig.MediumClassGoddess MediumClassGoddess = new GoddessClanConfig.MediumClassGoddess();
    public GoddessClanConfig.HigherClassGoddess HigherClassGoddess = new GoddessClanConfig.HigherClassGoddess();
    public GoddessClanConfig.WinglessGoddess WinglessGoddess = new GoddessClanConfig.WinglessGoddess();
    public GoddessClanConfig.NamelessGoddess NamelessGoddess = new GoddessClanConfig.NamelessGoddess();
    public GoddessClanConfig.BrotherOfChaosGoddess BrotherOfChaosGoddess = new GoddessClanConfig.BrotherOfChaosGoddess();
    /**
     * The field order here differs from the order the classes are declared below, for example
     * LanceCorporal comes before DivineSoldier. Nothing in this file depends on either order.
     */
    public GoddessClanConfig.DaughterOfLight DaughterOfLight = new GoddessClanConfig.DaughterOfLight();
    public GoddessClanConfig.AccursedGoddess AccursedGoddess = new GoddessClanConfig.AccursedGoddess();
    public GoddessClanConfig.PrincessOfGoddess PrincessOfGoddess = new GoddessClanConfig.PrincessOfGoddess();
    public GoddessClanConfig.LanceCorporal LanceCorporal = new GoddessClanConfig.LanceCorporal();
    public GoddessClanConfig.DivineSoldier DivineSoldier = new GoddessClanConfig.DivineSoldier();
    /**
     * Last of the twelve eagerly built tier objects; replacing one with null would make any field
     * read through it throw.
     */
    public GoddessClanConfig.Archangel Archangel = new GoddessClanConfig.Archangel();

    /**
     * Gives the fixed, slash-separated name tied to this config; it has no extension and is the
     * same on every call.
     */
    public String getFileName() {
        return "nightmare/race/goddess_clan_config";
    }

    @Getter
    public static class LowerClassGoddess extends RaceConfig.Default{
        /**
         * In every tier the default maximum is exactly twice the minimum, for both aura and
         * magicule. Here aura is 2000 to 4000 and magicule is 500 to 1000.
         */
        @Comment("Minimal aura.")
        public double minAura = 2000d;
        @Comment("Maximum aura.")
        public double maxAura = 4000d;
        @Comment("Minimal magicule.")
        public double minMagicule = 500d;
        @Comment("Maximum magicule.")
        public double maxMagicule = 1000d;
        /**
         * A size bonus of zero is the default in nine tiers; only DivineSoldier, LanceCorporal and
         * Archangel set a nonzero size.
         */
        @Comment("Bonus Size.")
        public double size = 0.0d;
        @Comment("Bonus Max Health.")
        public double maxHealth = 25d;
        @Comment("Bonus Max Spiritual Health.")
        public double maxSpiritualHealth = 90d;
        @Comment("Bonus Attack Damage.")
        public double attack = 0.7d;
        /**
         * The only negative default in the file; every other tier sets attackSpeed to zero or
         * above.
         */
        @Comment("Bonus Attack Speed.")
        public double attackSpeed = -0.2d;
        @Comment("Bonus Knockback Resistance.")
        public double knockbackResistance = 0.5d;
        @Comment("Bonus Movement Speed.")
        public double movementSpeed = 0.02d;
        @Comment("Bonus Swimming Speed Multiplier.")
        public double swimSpeed = 0.02d;
    }

    /**
     * Second tier, adding the first requirement fields; the Lombok opt-outs below mean those
     * fields have no getter and must be read directly.
     */
    @Getter
    public static class MediumClassGoddess extends RaceConfig.Default{
        @Getter(AccessLevel.NONE)
        @Comment("Existence points required to evolve into Medium Class Goddess.")
        public double epRequirement = 80000d;
        @Getter(AccessLevel.NONE)
        @Comment("Holy essence required to evolve into Medium Class Goddess.")
        public int essenceRequirementHoly = 10;
        /**
         * Aura range 40000 to 80000 and magicule range 24000 to 48000, each keeping the two-to-one
         * ratio.
         */
        @Comment("Minimal aura.")
        public double minAura = 40000d;
        @Comment("Maximum aura.")
        public double maxAura = 80000d;
        @Comment("Minimal magicule.")
        public double minMagicule = 24000d;
        @Comment("Maximum magicule.")
        public double maxMagicule = 48000d;
        @Comment("Bonus Size.")
        public double size = 0.0d;
        @Comment("Bonus Max Health.")
        public double maxHealth = 100d;
        @Comment("Bonus Max Spiritual Health.")
        public double maxSpiritualHealth = 200d;
        @Comment("Bonus Attack Damage.")
        public double attack = 1.4d;
        @Comment("Bonus Attack Speed.")
        public double attackSpeed = 0.0d;
        @Comment("Bonus Knockback Resistance.")
        public double knockbackResistance = 0.5d;
        @Comment("Bonus Movement Speed.")
        public double movementSpeed = 0.04d;
        @Comment("Bonus Swimming Speed Multiplier.")
        public double swimSpeed = 0.04d;
    }

    @Getter
    public static class HigherClassGoddess extends RaceConfig.Default{
        /**
         * Higher tier defaults are about double the medium tier's: the EP requirement goes from
         * 80000 to 150000 and minAura from 40000 to 75000.
         */
        @Getter(AccessLevel.NONE)
        @Comment("Existence points required to evolve into Higher Class Goddess.")
        public double epRequirement = 150000d;
        @Getter(AccessLevel.NONE)
        @Comment("Holy essence required to evolve into Higher Class Goddess.")
        public int essenceRequirementHoly = 10;
        @Comment("Minimal aura.")
        public double minAura = 75000d;
        @Comment("Maximum aura.")
        public double maxAura = 150000d;
        @Comment("Minimal magicule.")
        public double minMagicule = 45000d;
        @Comment("Maximum magicule.")
        public double maxMagicule = 90000d;
        @Comment("Bonus Size.")
        public double size = 0.0d;
        /**
         * maxSpiritualHealth is three times maxHealth here (230 × 3 = 690); other tiers use
         * different ratios.
         */
        @Comment("Bonus Max Health.")
        public double maxHealth = 230d;
        @Comment("Bonus Max Spiritual Health.")
        public double maxSpiritualHealth = 690d;
        @Comment("Bonus Attack Damage.")
        public double attack = 2.4d;
        @Comment("Bonus Attack Speed.")
        public double attackSpeed = 0.3d;
        @Comment("Bonus Knockback Resistance.")
        public double knockbackResistance = 0.5d;
        @Comment("Bonus Movement Speed.")
        public double movementSpeed = 0.06d;
        @Comment("Bonus Swimming Speed Multiplier.")
        public double swimSpeed = 0.06d;
    }

    /**
     * One of two tiers that ask for both holy and daemon essence; BrotherOfChaosGoddess is the
     * other.
     */
    @Getter
    public static class WinglessGoddess extends RaceConfig.Default{
        @Getter(AccessLevel.NONE)
        @Comment("Existence points required to evolve into Wingless Goddess.")
        public double epRequirement = 350000d;
        @Getter(AccessLevel.NONE)
        @Comment("Holy essence required to evolve into Wingless Goddess.")
        public int essenceRequirementHoly = 35;
        @Getter(AccessLevel.NONE)
        @Comment("Daemon essence required to evolve into Wingless Goddess.")
        public int essenceRequirementDaemon = 55;
        @Comment("Minimal aura.")
        public double minAura = 105000d;
        @Comment("Maximum aura.")
        public double maxAura = 210000d;
        /**
         * Magicule exceeds aura in this tier (175000 versus 105000 minimum), the reverse of most
         * earlier tiers.
         */
        @Comment("Minimal magicule.")
        public double minMagicule = 175000d;
        @Comment("Maximum magicule.")
        public double maxMagicule = 350000d;
        @Comment("Bonus Size.")
        public double size = 0.0d;
        @Comment("Bonus Max Health.")
        public double maxHealth = 280d;
        @Comment("Bonus Max Spiritual Health.")
        public double maxSpiritualHealth = 940d;
        @Comment("Bonus Attack Damage.")
        public double attack = 7.0d;
        @Comment("Bonus Attack Speed.")
        public double attackSpeed = 0.3d;
        @Comment("Bonus Knockback Resistance.")
        public double knockbackResistance = 0.6d;
        @Comment("Bonus Movement Speed.")
        public double movementSpeed = 0.07d;
        @Comment("Bonus Swimming Speed Multiplier.")
        public double swimSpeed = 0.07d;
    }

    /**
     * Has an EP requirement but no essence fields, as do PrincessOfGoddess and LanceCorporal.
     */
    @Getter
    public static class NamelessGoddess extends RaceConfig.Default{
        @Getter(AccessLevel.NONE)
        @Comment("Existence points required to evolve into Nameless Goddess.")
        public double epRequirement = 700000d;
        @Comment("Minimal aura.")
        public double minAura = 210000d;
        @Comment("Maximum aura.")
        public double maxAura = 420000d;
        @Comment("Minimal magicule.")
        public double minMagicule = 350000d;
        @Comment("Maximum magicule.")
        public double maxMagicule = 700000d;
        @Comment("Bonus Size.")
        public double size = 0.0d;
        @Comment("Bonus Max Health.")
        public double maxHealth = 580d;
        @Comment("Bonus Max Spiritual Health.")
        public double maxSpiritualHealth = 1940d;
        @Comment("Bonus Attack Damage.")
        public double attack = 12.0d;
        @Comment("Bonus Attack Speed.")
        public double attackSpeed = 0.0d;
        @Comment("Bonus Knockback Resistance.")
        public double knockbackResistance = 0.7d;
        @Comment("Bonus Movement Speed.")
        public double movementSpeed = 0.09d;
        @Comment("Bonus Swimming Speed Multiplier.")
        public double swimSpeed = 0.09d;
    }

    /**
     * The highest EP requirement in the file, at 2000000.
     */
    @Getter
    public static class BrotherOfChaosGoddess extends RaceConfig.Default{
        @Getter(AccessLevel.NONE)
        @Comment("Existence points required to evolve into Brother Of Chaos Goddess.")
        public double epRequirement = 2000000d;
        @Getter(AccessLevel.NONE)
        @Comment("Holy essence required to evolve into Brother Of Chaos Goddess.")
        public int essenceRequirementHoly = 35;
        @Getter(AccessLevel.NONE)
        @Comment("Daemon essence required to evolve into Brother Of Chaos Goddess.")
        public int essenceRequirementDaemon = 35;
        @Comment("Minimal aura.")
        public double minAura = 600000d;
        @Comment("Maximum aura.")
        public double maxAura = 1200000d;
        @Comment("Minimal magicule.")
        public double minMagicule = 1000000d;
        @Comment("Maximum magicule.")
        public double maxMagicule = 2000000d;
        @Comment("Bonus Size.")
        public double size = 0.0d;
        @Comment("Bonus Max Health.")
        public double maxHealth = 980d;
        @Comment("Bonus Max Spiritual Health.")
        public double maxSpiritualHealth = 6000d;
        @Comment("Bonus Attack Damage.")
        public double attack = 14.0d;
        @Comment("Bonus Attack Speed.")
        public double attackSpeed = 0.0d;
        /**
         * Knockback resistance of 1.0; LanceCorporal (1.1) and Archangel (1.5) are the only
         * defaults set higher.
         */
        @Comment("Bonus Knockback Resistance.")
        public double knockbackResistance = 1.0d;
        @Comment("Bonus Movement Speed.")
        public double movementSpeed = 0.11d;
        @Comment("Bonus Swimming Speed Multiplier.")
        public double swimSpeed = 0.11d;
    }

    /**
     * A tier with a lower EP requirement (500000) than NamelessGoddess but higher aura values.
     */
    @Getter
    public static class PrincessOfGoddess extends RaceConfig.Default{
        @Getter(AccessLevel.NONE)
        @Comment("Existence points required to evolve into Princess of Goddess.")
        public double epRequirement = 500000d;
        @Comment("Minimal aura.")
        public double minAura = 250000d;
        @Comment("Maximum aura.")
        public double maxAura = 500000d;
        @Comment("Minimal magicule.")
        public double minMagicule = 150000d;
        @Comment("Maximum magicule.")
        public double maxMagicule = 300000d;
        @Comment("Bonus Size.")
        public double size = 0.0d;
        @Comment("Bonus Max Health.")
        public double maxHealth = 430d;
        @Comment("Bonus Max Spiritual Health.")
        public double maxSpiritualHealth = 1290d;
        /**
         * Attack bonus of 1.0, lower than the 2.4 of HigherClassGoddess despite the larger aura
         * range.
         */
        @Comment("Bonus Attack Damage.")
        public double attack = 1.0d;
        @Comment("Bonus Attack Speed.")
        public double attackSpeed = 0.3d;
        @Comment("Bonus Knockback Resistance.")
        public double knockbackResistance = 0.5d;
        @Comment("Bonus Movement Speed.")
        public double movementSpeed = 0.04d;
        @Comment("Bonus Swimming Speed Multiplier.")
        public double swimSpeed = 0.04d;
    }

    /**
     * Has a single holy essence requirement and the second-highest aura range among the non-chaos
     * tiers.
     */
    @Getter
    public static class DaughterOfLight extends RaceConfig.Default{
        @Getter(AccessLevel.NONE)
        @Comment("Existence points required to evolve into Daughter Of Light.")
        public double epRequirement = 950000d;
        @Getter(AccessLevel.NONE)
        @Comment("Holy essence required to evolve into Daughter Of Light.")
        public int essenceRequirementHoly = 15;
        @Comment("Minimal aura.")
        public double minAura = 475000d;
        @Comment("Maximum aura.")
        public double maxAura = 950000d;
        @Comment("Minimal magicule.")
        public double minMagicule = 285000d;
        @Comment("Maximum magicule.")
        public double maxMagicule = 570000d;
        @Comment("Bonus Size.")
        public double size = 0.0d;
        @Comment("Bonus Max Health.")
        public double maxHealth = 530d;
        @Comment("Bonus Max Spiritual Health.")
        public double maxSpiritualHealth = 1590d;
        /**
         * Attack bonus 0.7, the same value as LowerClassGoddess.
         */
        @Comment("Bonus Attack Damage.")
        public double attack = 0.7d;
        @Comment("Bonus Attack Speed.")
        public double attackSpeed = 0.0d;
        @Comment("Bonus Knockback Resistance.")
        public double knockbackResistance = 0.6d;
        @Comment("Bonus Movement Speed.")
        public double movementSpeed = 0.04d;
        @Comment("Bonus Swimming Speed Multiplier.")
        public double swimSpeed = 0.04d;
    }

    /**
     * Has the largest maxHealth (1180) and maxSpiritualHealth (6646) defaults in the file.
     */
    @Getter
    public static class AccursedGoddess extends RaceConfig.Default{
        @Getter(AccessLevel.NONE)
        @Comment("Existence points required to evolve into Accursed Goddess.")
        public double epRequirement = 1500000d;
        @Getter(AccessLevel.NONE)
        @Comment("Holy essence required to evolve into Daughter Of Light.")
        public int essenceRequirementHoly = 35;
        /**
         * Aura range 750000 to 1500000; the EP requirement of 1500000 equals the maximum.
         */
        @Comment("Minimal aura.")
        public double minAura = 750000d;
        @Comment("Maximum aura.")
        public double maxAura = 1500000d;
        @Comment("Minimal magicule.")
        public double minMagicule = 450000d;
        @Comment("Maximum magicule.")
        public double maxMagicule = 900000d;
        @Comment("Bonus Size.")
        public double size = 0.0d;
        @Comment("Bonus Max Health.")
        public double maxHealth = 1180d;
        @Comment("Bonus Max Spiritual Health.")
        public double maxSpiritualHealth = 6646d;
        @Comment("Bonus Attack Damage.")
        public double attack = 5.0d;
        @Comment("Bonus Attack Speed.")
        public double attackSpeed = 0.3d;
        @Comment("Bonus Knockback Resistance.")
        public double knockbackResistance = 0.7d;
        @Comment("Bonus Movement Speed.")
        public double movementSpeed = 0.06d;
        @Comment("Bonus Swimming Speed Multiplier.")
        public double swimSpeed = 0.06d;
    }

    /**
     * First of three tiers with a size bonus, here 0.5.
     */
    @Getter
    public static class DivineSoldier extends RaceConfig.Default{
        @Getter(AccessLevel.NONE)
        @Comment("Existence points required to evolve into Divine Soldier.")
        public double epRequirement = 350000d;
        @Getter(AccessLevel.NONE)
        @Comment("Holy essence required to evolve into Divine Soldier.")
        public int essenceRequirementHoly = 15;
        @Comment("Minimal aura.")
        public double minAura = 175000d;
        @Comment("Maximum aura.")
        public double maxAura = 350000d;
        @Comment("Minimal magicule.")
        public double minMagicule = 105000d;
        @Comment("Maximum magicule.")
        public double maxMagicule = 210000d;
        /**
         * Size bonus half that of LanceCorporal and Archangel, which both use 1.0.
         */
        @Comment("Bonus Size.")
        public double size = 0.5d;
        @Comment("Bonus Max Health.")
        public double maxHealth = 330d;
        @Comment("Bonus Max Spiritual Health.")
        public double maxSpiritualHealth = 1140d;
        @Comment("Bonus Attack Damage.")
        public double attack = 3.0d;
        @Comment("Bonus Attack Speed.")
        public double attackSpeed = 0.0d;
        /**
         * A high knockback resistance paired with a low movement bonus (0.02).
         */
        @Comment("Bonus Knockback Resistance.")
        public double knockbackResistance = 0.9d;
        @Comment("Bonus Movement Speed.")
        public double movementSpeed = 0.02d;
        @Comment("Bonus Swimming Speed Multiplier.")
        public double swimSpeed = 0.02d;
    }

    /**
     * Declared after DivineSoldier but listed before it among the root fields; neither order
     * affects lookups by field name.
     */
    @Getter
    public static class LanceCorporal extends RaceConfig.Default{
        @Getter(AccessLevel.NONE)
        @Comment("Existence points required to evolve into Lance Corporal.")
        public double epRequirement = 750000d;
        @Comment("Minimal aura.")
        public double minAura = 375000d;
        @Comment("Maximum aura.")
        public double maxAura = 750000d;
        @Comment("Minimal magicule.")
        public double minMagicule = 225000d;
        @Comment("Maximum magicule.")
        public double maxMagicule = 450000d;
        @Comment("Bonus Size.")
        public double size = 1.0d;
        /**
         * An odd-valued maxHealth default (757); like every field here it is a plain double the
         * config can overwrite.
         */
        @Comment("Bonus Max Health.")
        public double maxHealth = 757d;
        @Comment("Bonus Max Spiritual Health.")
        public double maxSpiritualHealth = 3240d;
        @Comment("Bonus Attack Damage.")
        public double attack = 4.0d;
        @Comment("Bonus Attack Speed.")
        public double attackSpeed = 0.0d;
        /**
         * 1.1 exceeds 1.0; no bound is applied in this class.
         */
        @Comment("Bonus Knockback Resistance.")
        public double knockbackResistance = 1.1d;
        @Comment("Bonus Movement Speed.")
        public double movementSpeed = 0.03d;
        @Comment("Bonus Swimming Speed Multiplier.")
        public double swimSpeed = 0.03d;
    }

    /**
     * Last tier, with the largest knockback default in the file.
     */
    @Getter
    public static class Archangel extends RaceConfig.Default{
        @Getter(AccessLevel.NONE)
        @Comment("Existence points required to evolve into Archangel.")
        public double epRequirement = 1000000d;
        @Getter(AccessLevel.NONE)
        @Comment("Holy essence required to evolve into Archangel.")
        public int essenceRequirementHoly = 10;
        @Comment("Minimal aura.")
        public double minAura = 500000d;
        @Comment("Maximum aura.")
        public double maxAura = 1000000d;
        @Comment("Minimal magicule.")
        public double minMagicule = 300000d;
        @Comment("Maximum magicule.")
        public double maxMagicule = 600000d;
        @Comment("Bonus Size.")
        public double size = 1.0d;
        @Comment("Bonus Max Health.")
        public double maxHealth = 979d;
        @Comment("Bonus Max Spiritual Health.")
        public double maxSpiritualHealth = 5717d;
        @Comment("Bonus Attack Damage.")
        public double attack = 8.0d;
        @Comment("Bonus Attack Speed.")
        public double attackSpeed = 0.0d;
        /**
         * 1.5 is the highest knockbackResistance default; nothing here caps it.
         */
        @Comment("Bonus Knockback Resistance.")
        public double knockbackResistance = 1.5d;
        @Comment("Bonus Movement Speed.")
        public double movementSpeed = 0.05d;
        @Comment("Bonus Swimming Speed Multiplier.")
        public double swimSpeed = 0.05d;
    }
}
