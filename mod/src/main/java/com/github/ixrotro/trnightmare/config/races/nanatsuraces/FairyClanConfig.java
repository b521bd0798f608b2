/*
 * Holds default numbers for eleven fairy race forms, one nested section per form, gathered as
 * public fields of a ManasConfig subclass whose getFileName override gives the name
 * nightmare/race/fairy_clan_config. Each section extends RaceConfig.Default and carries an aura
 * range, a magicule range and eight bonus stats, each with a Lombok-generated getter. Nine of the
 * sections also hold evolution costs in existence points and essence counts, which are public
 * fields with no getter. The sections share no state and declare no methods beyond the generated
 * getters, so each value goes straight from its field initializer to whatever reads it.
 */
package com.github.ixrotro.trnightmare.config.races.nanatsuraces;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.tensura.config.race.RaceConfig;

import lombok.Getter;

public class FairyClanConfig extends ManasConfig {

    /**
     * Each section is built in its field initializer, so a new FairyClanConfig already holds every
     * default before other code touches it. The type is written with the outer class name because
     * each field reuses its type's simple name, and where a name could be read either way Java
     * takes it as the variable.
     */
    public FairyClanConfig.LesserFairy LesserFairy = new FairyClanConfig.LesserFairy();
    public FairyClanConfig.HigherFairy HigherFairy = new FairyClanConfig.HigherFairy();
    public FairyClanConfig.FairyDruid FairyDruid = new FairyClanConfig.FairyDruid();
    public FairyClanConfig.FairyPrincess FairyPrincess = new FairyClanConfig.FairyPrincess();
    public FairyClanConfig.GuardianOfTheTree GuardianOfTheTree = new FairyClanConfig.GuardianOfTheTree();
    public FairyClanConfig.FairyPrince FairyPrince = new FairyClanConfig.FairyPrince();
    public FairyClanConfig.SacredTreeChild SacredTreeChild = new FairyClanConfig.SacredTreeChild();
    public FairyClanConfig.TrueFairyKing TrueFairyKing = new FairyClanConfig.TrueFairyKing();
    public FairyClanConfig.DarkFairy DarkFairy = new FairyClanConfig.DarkFairy();
    public FairyClanConfig.SlayerFairy SlayerFairy = new FairyClanConfig.SlayerFairy();
    public FairyClanConfig.LostFairy LostFairy = new FairyClanConfig.LostFairy();


    /**
     * Returns one constant for every instance, so any two FairyClanConfig objects report the same
     * name. Editing this string changes the name ManasConfig gets for the whole config, not for a
     * single section.
     */
    @Override
    public String getFileName() {
        return "nightmare/race/fairy_clan_config";
    }


    /**
     * Starting form with no cost fields. minAura and maxAura are both 500, so the aura range is
     * that single value, while magicule spans 1500 to 5500. Its size, maxHealth and attackSpeed
     * bonuses are negative (-1, -10, -0.2), and nothing in this class checks or clamps them, so
     * readers get them unchanged.
     */
    public static class LesserFairy extends RaceConfig.Default {

        @Comment("Minimal aura.")
        @Getter public double minAura = 500;
        @Comment("Maximum aura.")
        @Getter public double maxAura = 500;
        @Comment("Minimal magicule.")
        @Getter public double minMagicule = 1500;
        @Comment("Maximum magicule.")
        @Getter public double maxMagicule = 5500;
        @Comment("Bonus Size.")
        @Getter public double size = -1;
        @Comment("Bonus Max Health.")
        @Getter public double maxHealth = -10;
        @Comment("Bonus Max Spiritual Health.")
        @Getter public double maxSpiritualHealth = 90;
        @Comment("Bonus Attack Damage.")
        @Getter public double attack = 0;
        @Comment("Bonus Attack Speed.")
        @Getter public double attackSpeed = -0.2;
        @Comment("Bonus Knockback Resistance.")
        @Getter public double knockbackResistance = 0;
        /**
         * In every section movementSpeed and swimSpeed hold the same value, here 0.02. They are
         * separate fields, though, so changing one leaves the other as it is.
         */
        @Comment("Bonus Movement Speed.")
        @Getter public double movementSpeed = 0.02;
        @Comment("Bonus Swimming Speed Multiplier.")
        @Getter public double swimSpeed = 0.02;

    }

    /**
     * First form with an evolution cost: 40000 existence points and 10 life essence, both plain
     * public fields without getters, so callers read them directly. Each minimum is half its
     * maximum for aura (25000 of 50000) and for magicule (15000 of 30000), and maxMagicule is 0.6
     * of maxAura.
     */
    public static class HigherFairy extends RaceConfig.Default {

        /**
         * Existence points are held as a double, while the essence counts in every section are
         * whole numbers held as int.
         */
        @Comment("Existence points required to evolve into Higher Fairy.")
        public double epRequirement = 40000;
        @Comment("Number of life essence required to evolve into Higher Fairy.")
        public int essenceRequirementLife = 10;
        @Comment("Minimal aura.")
        @Getter public double minAura = 25000;
        @Comment("Maximum aura.")
        @Getter public double maxAura = 50000;
        @Comment("Minimal magicule.")
        @Getter public double minMagicule = 15000;
        @Comment("Maximum magicule.")
        @Getter public double maxMagicule = 30000;
        @Comment("Bonus Size.")
        @Getter public double size = -0.5;
        @Comment("Bonus Max Health.")
        @Getter public double maxHealth = 10;
        @Comment("Bonus Max Spiritual Health.")
        @Getter public double maxSpiritualHealth = 150;
        @Comment("Bonus Attack Damage.")
        @Getter public double attack = 0;
        @Comment("Bonus Attack Speed.")
        @Getter public double attackSpeed = 1;
        @Comment("Bonus Knockback Resistance.")
        @Getter public double knockbackResistance = 0;
        @Comment("Bonus Movement Speed.")
        @Getter public double movementSpeed = 0.04;
        @Comment("Bonus Swimming Speed Multiplier.")
        @Getter public double swimSpeed = 0.04;

    }

    /**
     * Needs only existence points, 100000, which equals its maxAura, and minAura is half of that.
     * maxMagicule is 0.6 × 100000 = 60000, and minMagicule halves it again to 30000. Unlike
     * HigherFairy, this type declares no essenceRequirementLife field.
     */
    public static class FairyDruid extends RaceConfig.Default {

        @Comment("Existence points required to evolve into Fairy Druid.")
        public double epRequirement = 100000;
        @Comment("Minimal aura.")
        @Getter public double minAura = 50000;
        @Comment("Maximum aura.")
        @Getter public double maxAura = 100000;
        @Comment("Minimal magicule.")
        @Getter public double minMagicule = 30000;
        @Comment("Maximum magicule.")
        @Getter public double maxMagicule = 60000;
        @Comment("Bonus Size.")
        @Getter public double size = -0.5;
        @Comment("Bonus Max Health.")
        @Getter public double maxHealth = 280;
        @Comment("Bonus Max Spiritual Health.")
        @Getter public double maxSpiritualHealth = 840;
        @Comment("Bonus Attack Damage.")
        @Getter public double attack = 1;
        @Comment("Bonus Attack Speed.")
        @Getter public double attackSpeed = 2;
        @Comment("Bonus Knockback Resistance.")
        @Getter public double knockbackResistance = 0.3;
        @Comment("Bonus Movement Speed.")
        @Getter public double movementSpeed = 0.07;
        @Comment("Bonus Swimming Speed Multiplier.")
        @Getter public double swimSpeed = 0.07;

    }

    /**
     * epRequirement of 450000 matches maxAura, and the other bounds follow the same halving and
     * 0.6 steps: minAura 225000, maxMagicule 270000, minMagicule 135000. The health bonuses rise
     * from FairyDruid's 280 and 840 to 580 and 1940.
     */
    public static class FairyPrincess extends RaceConfig.Default {

        @Comment("Existence points required to evolve into Fairy Princess.")
        public double epRequirement = 450000;
        @Comment("Minimal aura.")
        @Getter public double minAura = 225000;
        @Comment("Maximum aura.")
        @Getter public double maxAura = 450000;
        @Comment("Minimal magicule.")
        @Getter public double minMagicule = 135000;
        @Comment("Maximum magicule.")
        @Getter public double maxMagicule = 270000;
        @Comment("Bonus Size.")
        @Getter public double size = -0.5;
        @Comment("Bonus Max Health.")
        @Getter public double maxHealth = 580;
        @Comment("Bonus Max Spiritual Health.")
        @Getter public double maxSpiritualHealth = 1940;
        @Comment("Bonus Attack Damage.")
        @Getter public double attack = 2;
        @Comment("Bonus Attack Speed.")
        @Getter public double attackSpeed = 3;
        @Comment("Bonus Knockback Resistance.")
        @Getter public double knockbackResistance = 0.6;
        @Comment("Bonus Movement Speed.")
        @Getter public double movementSpeed = 0.09;
        @Comment("Bonus Swimming Speed Multiplier.")
        @Getter public double swimSpeed = 0.09;

    }

    /**
     * Here epRequirement (1250000) is larger than maxAura (1000000), so the cost and the top of
     * the aura range are set as separate numbers rather than one shared figure. Its knockback
     * resistance bonus of 1 ties with LostFairy for the largest in this file.
     */
    public static class GuardianOfTheTree extends RaceConfig.Default {

        @Comment("Existence points required to evolve into Guardian of The Tree.")
        public double epRequirement = 1250000;
        @Comment("Minimal aura.")
        @Getter public double minAura = 500000;
        @Comment("Maximum aura.")
        @Getter public double maxAura = 1000000;
        @Comment("Minimal magicule.")
        @Getter public double minMagicule = 300000;
        @Comment("Maximum magicule.")
        @Getter public double maxMagicule = 600000;
        @Comment("Bonus Size.")
        @Getter public double size = -0.5;
        @Comment("Bonus Max Health.")
        @Getter public double maxHealth = 880;
        @Comment("Bonus Max Spiritual Health.")
        @Getter public double maxSpiritualHealth = 5340;
        @Comment("Bonus Attack Damage.")
        @Getter public double attack = 3;
        @Comment("Bonus Attack Speed.")
        @Getter public double attackSpeed = 2;
        @Comment("Bonus Knockback Resistance.")
        @Getter public double knockbackResistance = 1;
        @Comment("Bonus Movement Speed.")
        @Getter public double movementSpeed = 0.11;
        @Comment("Bonus Swimming Speed Multiplier.")
        @Getter public double swimSpeed = 0.11;

    }

    /**
     * Costs 120000 existence points plus 20 life essence. Its attack and attackSpeed bonuses are
     * both 0, and its size bonus of -1 equals LesserFairy's. Its maxHealth of 330 is still above
     * FairyDruid's 280.
     */
    public static class FairyPrince extends RaceConfig.Default {

        @Comment("Existence points required to evolve into Fairy Prince.")
        public double epRequirement = 120000;
        @Comment("Life Essence required to evolve into Fairy Prince.")
        public int essenceRequirementLife = 20;
        @Comment("Minimal aura.")
        @Getter public double minAura = 60000;
        @Comment("Maximum aura.")
        @Getter public double maxAura = 120000;
        @Comment("Minimal magicule.")
        @Getter public double minMagicule = 40000;
        @Comment("Maximum magicule.")
        @Getter public double maxMagicule = 80000;
        @Comment("Bonus Size.")
        @Getter public double size = -1;
        @Comment("Bonus Max Health.")
        @Getter public double maxHealth = 330;
        @Comment("Bonus Max Spiritual Health.")
        @Getter public double maxSpiritualHealth = 940;
        @Comment("Bonus Attack Damage.")
        @Getter public double attack = 0;
        @Comment("Bonus Attack Speed.")
        @Getter public double attackSpeed = 0;
        @Comment("Bonus Knockback Resistance.")
        @Getter public double knockbackResistance = 0.5;
        @Comment("Bonus Movement Speed.")
        @Getter public double movementSpeed = 0.07;
        @Comment("Bonus Swimming Speed Multiplier.")
        @Getter public double swimSpeed = 0.07;

    }


    /**
     * Costs 420000 existence points and 20 life essence. maxAura equals that cost, and the
     * magicule bounds follow from it as in most sections: 420000 × 0.6 = 252000 for maxMagicule,
     * and half of that, 126000, for minMagicule.
     */
    public static class SacredTreeChild extends RaceConfig.Default {

        @Comment("Existence points required to evolve into Sacred Tree Child.")
        public double epRequirement = 420000;
        @Comment("Life Essence required to evolve into Sacred Tree Child.")
        public int essenceRequirementLife = 20;
        @Comment("Minimal aura.")
        @Getter public double minAura = 210000;
        @Comment("Maximum aura.")
        @Getter public double maxAura = 420000;
        @Comment("Minimal magicule.")
        @Getter public double minMagicule = 126000;
        @Comment("Maximum magicule.")
        @Getter public double maxMagicule = 252000;
        @Comment("Bonus Size.")
        @Getter public double size = -1;
        @Comment("Bonus Max Health.")
        @Getter public double maxHealth = 680;
        @Comment("Bonus Max Spiritual Health.")
        @Getter public double maxSpiritualHealth = 2740;
        @Comment("Bonus Attack Damage.")
        @Getter public double attack = 1;
        @Comment("Bonus Attack Speed.")
        @Getter public double attackSpeed = 2;
        @Comment("Bonus Knockback Resistance.")
        @Getter public double knockbackResistance = 0.5;
        @Comment("Bonus Movement Speed.")
        @Getter public double movementSpeed = 0.08;
        @Comment("Bonus Swimming Speed Multiplier.")
        @Getter public double swimSpeed = 0.08;

    }

    /**
     * Holds the highest costs in the file, 2500000 existence points and 50 life essence. Its size
     * bonus of 0.5 is the only positive size among the sections, and its attack of 10 and
     * maxSpiritualHealth of 6340 are the largest of their kind. The bounds follow the usual steps
     * from maxAura 2500000: minAura 1250000, maxMagicule 1500000, minMagicule 750000.
     */
    public static class TrueFairyKing extends RaceConfig.Default {

        @Comment("Existence points required to evolve into True Fairy King.")
        public double epRequirement = 2500000;
        @Comment("Life Essence required to evolve into Sacred Tree Child.")
        public int essenceRequirementLife = 50;
        @Comment("Minimal aura.")
        @Getter public double minAura = 1250000;
        @Comment("Maximum aura.")
        @Getter public double maxAura = 2500000;
        @Comment("Minimal magicule.")
        @Getter public double minMagicule = 750000;
        @Comment("Maximum magicule.")
        @Getter public double maxMagicule = 1500000;
        @Comment("Bonus Size.")
        @Getter public double size = 0.5;
        @Comment("Bonus Max Health.")
        @Getter public double maxHealth = 1180;
        @Comment("Bonus Max Spiritual Health.")
        @Getter public double maxSpiritualHealth = 6340;
        @Comment("Bonus Attack Damage.")
        @Getter public double attack = 10;
        @Comment("Bonus Attack Speed.")
        @Getter public double attackSpeed = 2;
        @Comment("Bonus Knockback Resistance.")
        @Getter public double knockbackResistance = 0.9;
        @Comment("Bonus Movement Speed.")
        @Getter public double movementSpeed = 0.09;
        @Comment("Bonus Swimming Speed Multiplier.")
        @Getter public double swimSpeed = 0.09;
    }

    /**
     * One of two sections that also charge daemon essence. Its ranges differ from the pattern seen
     * elsewhere: magicule (40000 to 80000) sits above aura (24000 to 48000), and it is
     * maxMagicule, not maxAura, that equals epRequirement of 80000.
     */
    public static class DarkFairy extends RaceConfig.Default {

        @Comment("Existence points required to evolve into Dark Fairy.")
        public double epRequirement = 80000;
        @Comment("Life Essence required to evolve into Dark Fairy.")
        public int essenceRequirementLife = 10;
        /**
         * Daemon essence is counted apart from life essence, and here it is the larger of the two,
         * 20 against 10.
         */
        @Comment("Daemon Essence required to evolve into Dark Fairy.")
        public int essenceRequirementDaemon = 20;
        @Comment("Minimal aura.")
        @Getter public double minAura = 24000;
        @Comment("Maximum aura.")
        @Getter public double maxAura = 48000;
        @Comment("Minimal magicule.")
        @Getter public double minMagicule = 40000;
        @Comment("Maximum magicule.")
        @Getter public double maxMagicule = 80000;
        @Comment("Bonus Size.")
        @Getter public double size = -0.5;
        @Comment("Bonus Max Health.")
        @Getter public double maxHealth = 230;
        @Comment("Bonus Max Spiritual Health.")
        @Getter public double maxSpiritualHealth = 690;
        @Comment("Bonus Attack Damage.")
        @Getter public double attack = 5;
        @Comment("Bonus Attack Speed.")
        @Getter public double attackSpeed = 3;
        @Comment("Bonus Knockback Resistance.")
        @Getter public double knockbackResistance = 0.6;
        @Comment("Bonus Movement Speed.")
        @Getter public double movementSpeed = 0.11;
        @Comment("Bonus Swimming Speed Multiplier.")
        @Getter public double swimSpeed = 0.11;
    }

    /**
     * Charges 500000 existence points, 10 life essence and 10 daemon essence. maxAura equals the
     * cost and minAura halves it, but the magicule range of 150000 to 390000 does not follow the
     * half-and-0.6 split. Every bound in this file is its own literal, so no value is computed
     * from another and each must be edited on its own.
     */
    public static class SlayerFairy extends RaceConfig.Default {

        @Comment("Existence points required to evolve into Slayer Fairy.")
        public double epRequirement = 500000;
        @Comment("Life Essence required to evolve into Slayer Fairy.")
        public int essenceRequirementLife = 10;
        @Comment("Daemon Essence required to evolve into Slayer Fairy.")
        public int essenceRequirementDaemon = 10;
        @Comment("Minimal aura.")
        @Getter public double minAura = 250000;
        @Comment("Maximum aura.")
        @Getter public double maxAura = 500000;
        @Comment("Minimal magicule.")
        @Getter public double minMagicule = 150000;
        @Comment("Maximum magicule.")
        @Getter public double maxMagicule = 390000;
        @Comment("Bonus Size.")
        @Getter public double size = 0;
        @Comment("Bonus Max Health.")
        @Getter public double maxHealth = 430;
        @Comment("Bonus Max Spiritual Health.")
        @Getter public double maxSpiritualHealth = 3140;
        @Comment("Bonus Attack Damage.")
        @Getter public double attack = 7;
        @Comment("Bonus Attack Speed.")
        @Getter public double attackSpeed = 2;
        @Comment("Bonus Knockback Resistance.")
        @Getter public double knockbackResistance = 0.9;
        @Comment("Bonus Movement Speed.")
        @Getter public double movementSpeed = 0.12;
        @Comment("Bonus Swimming Speed Multiplier.")
        @Getter public double swimSpeed = 0.12;
    }

    /**
     * Like LesserFairy, it has no cost fields. Its ranges match FairyDruid's exactly (aura 50000
     * to 100000, magicule 30000 to 60000), yet its bonuses are much larger. They include a
     * maxSpiritualHealth of 6240 and the file's highest movement and swim bonus, 0.14.
     */
    public static class LostFairy extends RaceConfig.Default {

        @Comment("Minimal aura.")
        @Getter public double minAura = 50000;
        @Comment("Maximum aura.")
        @Getter public double maxAura = 100000;
        @Comment("Minimal magicule.")
        @Getter public double minMagicule = 30000;
        @Comment("Maximum magicule.")
        @Getter public double maxMagicule = 60000;
        @Comment("Bonus Size.")
        @Getter public double size = -0.5;
        @Comment("Bonus Max Health.")
        @Getter public double maxHealth = 830;
        @Comment("Bonus Max Spiritual Health.")
        @Getter public double maxSpiritualHealth = 6240;
        @Comment("Bonus Attack Damage.")
        @Getter public double attack = 9;
        @Comment("Bonus Attack Speed.")
        @Getter public double attackSpeed = 4;
        @Comment("Bonus Knockback Resistance.")
        @Getter public double knockbackResistance = 1;
        @Comment("Bonus Movement Speed.")
        @Getter public double movementSpeed = 0.14;
        @Comment("Bonus Swimming Speed Multiplier.")
        @Getter public double swimSpeed = 0.14;
    }

}
