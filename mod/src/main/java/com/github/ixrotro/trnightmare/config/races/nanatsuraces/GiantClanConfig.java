/*
 * Holds Giant Clan evolution and stat settings as one client-synced config with eight race
 * sections. Every section subclass passes all nine core values to GiantTier in one call, so the
 * defaults live in those constructor calls rather than in field initializers. The four speed and
 * resistance bonuses get a value from neither, so they start at Java's default 0.0 unless the
 * config file sets them.
 */
package com.github.ixrotro.trnightmare.config.races.nanatsuraces;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;
import io.github.manasmods.tensura.config.race.RaceConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Stats of the Giant Clan: Lesser Giant, the mutant line (Mutant Giant, One-Eyed God), the king line (Giant Elder,
 * Fang of Earth) and the Giant Queen.
 */
@SyncToClient
public class GiantClanConfig extends ManasConfig {

    /**
     * Field order differs from the class order below. By EP the sections run: Lesser 0, Warrior
     * 40,000, Mutant 100,000, Elder 400,000, Earthshaker 600,000, Queen and One-Eyed God
     * 1,000,000, Fang of Earth 1,500,000.
     */
    public LesserGiant LesserGiant = new LesserGiant();
    public EarthshakerDancer EarthshakerDancer = new EarthshakerDancer();
    public GiantWarrior GiantWarrior = new GiantWarrior();
    public MutantGiant MutantGiant = new MutantGiant();
    public OneEyedGod OneEyedGod = new OneEyedGod();
    public GiantElder GiantElder = new GiantElder();
    public FangOfEarth FangOfEarth = new FangOfEarth();
    public GiantQueen GiantQueen = new GiantQueen();

    @Override
    public String getFileName() {
        return "nightmare/race/giant_clan_config";
    }

    /** Shape of every Giant Clan race section. */
    public static class GiantTier extends RaceConfig.Default {
        @Comment("EP requirement to evolve into this race.")
        public double epRequirement;
        /**
         * Empty in every section, since no constructor fills it.
         */
        @Comment("Intrinsic skills granted with this race (skill ids).")
        public List<String> intrinsicSkills = new ArrayList<>();
        @Comment("Minimal aura.")
        public double minAura;
        @Comment("Maximum aura.")
        public double maxAura;
        @Comment("Minimal magicule.")
        public double minMagicule;
        @Comment("Maximum magicule.")
        public double maxMagicule;
        @Comment("Bonus Size.")
        public double size;
        @Comment("Bonus Max Health.")
        public double maxHealth;
        @Comment("Bonus Max Spiritual Health.")
        public double maxSpiritualHealth;
        @Comment("Bonus Attack Damage.")
        public double attack;
        @Comment("Bonus Attack Speed.")
        public double attackSpeed;
        @Comment("Bonus Knockback Resistance.")
        public double knockbackResistance;
        @Comment("Bonus Movement Speed.")
        public double movementSpeed;
        @Comment("Bonus Swimming Speed Multiplier.")
        public double swimSpeed;

        /**
         * Argument order: EP, min aura, max aura, min magicule, max magicule, size, bonus health,
         * spiritual health, attack. All nine are doubles, so a swapped pair still compiles.
         */
        protected GiantTier(double epRequirement, double minAura, double maxAura, double minMagicule, double maxMagicule,
                       double size, double maxHealth, double maxSpiritualHealth, double attack) {
            this.epRequirement = epRequirement;
            this.minAura = minAura;
            this.maxAura = maxAura;
            this.minMagicule = minMagicule;
            this.maxMagicule = maxMagicule;
            this.size = size;
            this.maxHealth = maxHealth;
            this.maxSpiritualHealth = maxSpiritualHealth;
            this.attack = attack;
        }

        public double getEpRequirement() { return epRequirement; }
        /**
         * Hands back the live list, not a copy.
         */
        public List<String> getIntrinsicSkills() { return intrinsicSkills; }
        public double getMinAura() { return minAura; }
        public double getMaxAura() { return maxAura; }
        public double getMinMagicule() { return minMagicule; }
        public double getMaxMagicule() { return maxMagicule; }
        public double getSize() { return size; }
        public double getMaxHealth() { return maxHealth; }
        public double getMaxSpiritualHealth() { return maxSpiritualHealth; }
        public double getAttack() { return attack; }
        public double getAttackSpeed() { return attackSpeed; }
        public double getKnockbackResistance() { return knockbackResistance; }
        public double getMovementSpeed() { return movementSpeed; }
        public double getSwimSpeed() { return swimSpeed; }
    }

    public static class LesserGiant extends GiantTier {
        public LesserGiant() {
            // Lesser Giant: 0 EP, aura fixed at 500 (min equals max), magicule 1500 to 5500, size
            // 2.5, +150 health, +300 spiritual health, +5 attack.
            super(0, 500, 500, 1500, 5500, 2.5, 150, 300, 5);
        }
    }

    public static class EarthshakerDancer extends GiantTier {
        public EarthshakerDancer() {
            // Largest size in the clan at 3.5, though its EP of 600,000 sits below Queen and
            // One-Eyed God.
            super(600_000, 500, 500, 1500, 5500, 3.5, 888, 3108, 15);
        }
    }

    public static class MutantGiant extends GiantTier {
        public MutantGiant() {
            super(100_000, 500, 500, 1500, 5500, 2.5, 1200, 3000, 20);
        }
    }

    public static class OneEyedGod extends GiantTier {
        public OneEyedGod() {
            // Trace: EP 1,000,000, size 3.0, +6000 health, +30,000 spiritual health, +45 attack.
            // Its spiritual bonus is five times its health bonus, as with Queen and Fang of Earth.
            super(1_000_000, 500, 500, 1500, 5500, 3.0, 6000, 30000, 45);
        }
    }

    public static class GiantElder extends GiantTier {
        public GiantElder() {
            // Here the spiritual bonus is three times the health bonus (2600 × 3 = 7800).
            super(400_000, 500, 500, 1500, 5500, 2.5, 2600, 7800, 25);
        }
    }

    public static class FangOfEarth extends GiantTier {
        public FangOfEarth() {
            super(1_500_000, 500, 500, 1500, 5500, 3.0, 8000, 40000, 50);
        }
    }

    public static class GiantQueen extends GiantTier {
        public GiantQueen() {
            super(1_000_000, 500, 500, 1500, 5500, 2.5, 5000, 25000, 35);
        }
    }

    public static class GiantWarrior extends GiantTier {
        public GiantWarrior() {
            // Declared last, but by EP it is the first step after Lesser Giant, at 40,000.
            super(40_000, 500, 500, 1500, 5500, 2.5, 600, 1800, 12);
        }
    }
}
