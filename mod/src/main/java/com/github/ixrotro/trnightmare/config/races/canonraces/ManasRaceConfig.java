/*
 * Holds the body race line's evolution and stat settings as one client-synced config with four
 * sections. Each section subclass passes only its EP requirement, bonus health and bonus spiritual
 * health to BodyTier. Every other stat comes from BodyTier's field initializers and so starts the
 * same in all four sections. EP requirements rise in field order: 0, 1,500,000, 5,500,000,
 * 25,500,000.
 */
package com.github.ixrotro.trnightmare.config.races.canonraces;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;
import io.github.manasmods.tensura.config.race.RaceConfig;

/**
 * Stats of the body line: Body Double, then Einherjar and Manas. Defaults follow the body rows of
 * NightmareAttributeStats and the body EP requirements of NightmareRacesConfig.
 */
@SyncToClient
public class ManasRaceConfig extends ManasConfig {

    public BodyDouble BodyDouble = new BodyDouble();
    public ParallelExistence ParallelExistence = new ParallelExistence();
    public Einherjar Einherjar = new Einherjar();
    public Manas Manas = new Manas();

    @Override
    public String getFileName() {
        return "nightmare/race/manas_config";
    }

    /** Shape of every body-line section. */
    public static class BodyTier extends RaceConfig.Default {
        @Comment("EP requirement to evolve into this race.")
        public double epRequirement;
        @Comment("Minimal aura.")
        public double minAura = 500;
        @Comment("Maximum aura.")
        public double maxAura = 1500;
        @Comment("Minimal magicule.")
        public double minMagicule = 1500;
        @Comment("Maximum magicule.")
        public double maxMagicule = 5500;
        @Comment("Bonus Size.")
        public double size = 2.0;
        @Comment("Bonus Max Health.")
        public double maxHealth;
        @Comment("Bonus Max Spiritual Health.")
        public double maxSpiritualHealth;
        @Comment("Bonus Attack Damage.")
        public double attack = 1.0;
        @Comment("Bonus Attack Speed.")
        public double attackSpeed = 4.0;
        @Comment("Bonus Knockback Resistance.")
        public double knockbackResistance = 5;
        @Comment("Bonus Movement Speed.")
        public double movementSpeed = 0.12;
        @Comment("Bonus Swimming Speed Multiplier.")
        public double swimSpeed = 0.5;

        /**
         * Protected, so a section exists only through the subclasses below.
         */
        protected BodyTier(double epRequirement, double maxHealth, double maxSpiritualHealth) {
            this.epRequirement = epRequirement;
            this.maxHealth = maxHealth;
            this.maxSpiritualHealth = maxSpiritualHealth;
        }

        /**
         * Getters read the public fields directly, so a value changed in the file is what callers
         * see.
         */
        public double getEpRequirement() { return epRequirement; }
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

    public static class BodyDouble extends BodyTier {
        public BodyDouble() {
            // Arguments: EP requirement, bonus health, bonus spiritual health; Body Double starts
            // at 0 EP with +20 health and +40 spiritual health.
            super(0, 20, 40);
        }
    }

    public static class ParallelExistence extends BodyTier {
        public ParallelExistence() {
            // By EP this sits between BodyDouble and Einherjar.
            super(1_500_000, 500, 2500);
        }
    }

    public static class Einherjar extends BodyTier {
        public Einherjar() {
            super(5_500_000, 2000, 4000);
        }
    }

    public static class Manas extends BodyTier {
        public Manas() {
            // Last tier: its spiritual bonus of 500,000 is fifty times its 10,000 health bonus.
            super(25_500_000, 10000, 500000);
        }
    }
}
