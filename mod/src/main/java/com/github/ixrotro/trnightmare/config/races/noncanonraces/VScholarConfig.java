/*
 * Holds the Scholar race line's evolution and stat settings as one client-synced config: a 0 EP
 * base plus two five-step branches that reach 2,000,000 EP. Every section subclass passes nine
 * core values to ScholarTier in one constructor call, with size 0 in all of them. Attack speed,
 * knockback, movement and swim speed get neither an initializer nor an argument, so they start at
 * 0.0 unless the file sets them, and intrinsic skills start empty.
 */
package com.github.ixrotro.trnightmare.config.races.noncanonraces;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;
import io.github.manasmods.tensura.config.race.RaceConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Stats of the Scholar line: Scholar, the Hermit branch (Hermit, Sorcerer, Apostle, Jedidiah) and the Wanderer
 * branch (Wanderer, Contractor, Trickster, Myrddin).
 */
@SyncToClient
public class VScholarConfig extends ManasConfig {

    /**
     * Both branches share the same EP steps: 40,000, 200,000, 800,000, 1,400,000, 2,000,000;
     * Scholar itself needs 0.
     */
    public Scholar Scholar = new Scholar();
    public Hermit Hermit = new Hermit();
    public Sorcerer Sorcerer = new Sorcerer();
    public Apostle Apostle = new Apostle();
    public Disciple Disciple = new Disciple();
    public Jedidiah Jedidiah = new Jedidiah();
    public Wanderer Wanderer = new Wanderer();
    public Contractor Contractor = new Contractor();
    public Trickster Trickster = new Trickster();
    public Enforcer Enforcer = new Enforcer();
    public Myrddin Myrddin = new Myrddin();

    @Override
    public String getFileName() {
        return "nightmare/race/scholar_config";
    }

    /** Shape of every Scholar-line race section. */
    public static class ScholarTier extends RaceConfig.Default {
        @Comment("EP requirement to evolve into this race.")
        public double epRequirement;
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
         * Argument order: EP, min aura, max aura, min magicule, max magicule, size, health,
         * spiritual health, attack. All are doubles, so a swapped pair still compiles.
         */
        protected ScholarTier(double epRequirement, double minAura, double maxAura, double minMagicule, double maxMagicule,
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
         * Returns the live list, so a caller that changes it changes the section.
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

    public static class Scholar extends ScholarTier {
        public Scholar() {
            // Scholar trace: aura 1000 to 2000, magicule 2000 to 4000, no health bonus, +40
            // spiritual health, no attack bonus.
            super(0, 1000, 2000, 2000, 4000, 0, 0, 40, 0);
        }
    }

    public static class Hermit extends ScholarTier {
        public Hermit() {
            // From Scholar through Jedidiah, each max aura and max magicule is twice its minimum,
            // such as 4000 to 8000 aura here.
            super(40_000, 4000, 8000, 8000, 16000, 0, 10, 120, 1);
        }
    }

    public static class Sorcerer extends ScholarTier {
        public Sorcerer() {
            super(200_000, 20000, 40000, 40000, 80000, 0, 30, 400, 2);
        }
    }

    public static class Apostle extends ScholarTier {
        public Apostle() {
            super(800_000, 80000, 160000, 160000, 320000, 0, 60, 1200, 4);
        }
    }

    /** Between Apostle and Jedidiah. */
    public static class Disciple extends ScholarTier {
        public Disciple() {
            // Every value except spiritual health is the midpoint of Apostle's and Jedidiah's,
            // such as EP (800,000 + 2,000,000) / 2 = 1,400,000. Spiritual health is 2000 against a
            // 2100 midpoint.
            super(1_400_000, 140000, 280000, 280000, 560000, 0, 90, 2000, 6);
        }
    }

    public static class Jedidiah extends ScholarTier {
        public Jedidiah() {
            // Jedidiah: 2,000,000 EP, aura 200,000 to 400,000, magicule 400,000 to 800,000, +120
            // health, +3000 spiritual health, +8 attack.
            super(2_000_000, 200000, 400000, 400000, 800000, 0, 120, 3000, 8);
        }
    }

    public static class Wanderer extends ScholarTier {
        public Wanderer() {
            // On this branch min aura equals min magicule, but max aura stays below max magicule,
            // such as 6000 to 10,000 aura against 6000 to 12,000 magicule.
            super(40_000, 6000, 10000, 6000, 12000, 0, 15, 100, 2);
        }
    }

    public static class Contractor extends ScholarTier {
        public Contractor() {
            super(200_000, 30000, 50000, 30000, 60000, 0, 40, 350, 4);
        }
    }

    public static class Trickster extends ScholarTier {
        public Trickster() {
            super(800_000, 120000, 200000, 120000, 240000, 0, 80, 1000, 6);
        }
    }

    /** Between Trickster and Myrddin. */
    public static class Enforcer extends ScholarTier {
        public Enforcer() {
            // Each value is the exact midpoint of Trickster's and Myrddin's, such as health (80 +
            // 150) / 2 = 115.
            super(1_400_000, 210000, 350000, 210000, 420000, 0, 115, 1900, 8);
        }
    }

    public static class Myrddin extends ScholarTier {
        public Myrddin() {
            // Against Jedidiah at the same EP, Myrddin has higher aura, health and attack but
            // lower magicule and spiritual health.
            super(2_000_000, 300000, 500000, 300000, 600000, 0, 150, 2800, 10);
        }
    }
}
