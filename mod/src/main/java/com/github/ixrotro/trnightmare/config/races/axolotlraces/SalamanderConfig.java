/*
 * Holds the salamander race line's evolution and stat settings as one client-synced config: a base
 * start, two 40,000 EP branches, two spirits and two dragon tiers. Every section is an AxoConfig
 * or a subclass whose constructor fixes its defaults, and each subclass adds one extra evolution
 * requirement. Getters just read the public fields, so values edited in the file reach callers
 * unchanged.
 */
package com.github.ixrotro.trnightmare.config.races.axolotlraces;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;
import io.github.manasmods.tensura.config.race.RaceConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Stats of the salamander line. {@link AxoConfig} is also the section type of {@link AxolotlConfig}, so both
 * lines share one shape.
 */
@SyncToClient
public class SalamanderConfig extends ManasConfig {

    /**
     * Base race: 0 EP needed, with a bonus of 5 health, 10 spiritual health and 1 attack.
     */
    public AxoConfig Salamander = new AxoConfig(0, 500, 1500, 1500, 5500, 5, 10, 1);
    public AxoConfig SalamanderAssassin = new AxoConfig(40_000, 500, 500, 1500, 5500, 25, 75, 3);
    public AxoConfig SalamanderWarlock = new AxoConfig(40_000, 500, 500, 1500, 5500, 25, 75, 3);
    public PoisonSpirit PoisonSpirit = new PoisonSpirit();
    public DragonTier PoisonDragon = new DragonTier();
    public FireSpirit FireSpirit = new FireSpirit();
    public DragonTier FireDragon = new DragonTier();

    @Override
    public String getFileName() {
        return "nightmare/race/salamander_config";
    }

    /**
     * Only the eight constructor arguments differ per section. Size, attack speed, knockback,
     * movement and swim speed keep the initializer values here, such as size 0.5 for every
     * section, unless the file changes them.
     */
    public static class AxoConfig extends RaceConfig.Default {
        @Comment("EP requirement to evolve into this race.")
        public double epRequirement;
        @Comment("Minimal aura.")
        public double minAura;
        @Comment("Maximum aura.")
        public double maxAura;
        @Comment("Minimal magicule.")
        public double minMagicule;
        @Comment("Maximum magicule.")
        public double maxMagicule;
        @Comment("Bonus Size.")
        public double size = 0.5;
        @Comment("Bonus Max Health.")
        public double maxHealth;
        @Comment("Bonus Max Spiritual Health.")
        public double maxSpiritualHealth;
        @Comment("Bonus Attack Damage.")
        public double attack;
        @Comment("Bonus Attack Speed.")
        public double attackSpeed = 4.0;
        @Comment("Bonus Knockback Resistance.")
        public double knockbackResistance = 0.05;
        @Comment("Bonus Movement Speed.")
        public double movementSpeed = 0.1;
        @Comment("Bonus Swimming Speed Multiplier.")
        public double swimSpeed = 1.0;
        /**
         * Starts empty in every section here, since no constructor fills it.
         */
        @Comment("Intrinsic skills granted with this race (skill ids).")
        public List<String> intrinsicSkills = new ArrayList<>();

        /**
         * These defaults equal SalamanderAssassin's and SalamanderWarlock's, apart from the 0 EP
         * requirement.
         */
        public AxoConfig() {
            this(0, 500, 500, 1500, 5500, 25, 75, 3);
        }

        /**
         * Argument order matters: all eight are doubles, so swapping two still compiles but puts a
         * stat in the wrong field.
         */
        public AxoConfig(double epRequirement, double minAura, double maxAura, double minMagicule, double maxMagicule,
                         double maxHealth, double maxSpiritualHealth, double attack) {
            this.epRequirement = epRequirement;
            this.minAura = minAura;
            this.maxAura = maxAura;
            this.minMagicule = minMagicule;
            this.maxMagicule = maxMagicule;
            this.maxHealth = maxHealth;
            this.maxSpiritualHealth = maxSpiritualHealth;
            this.attack = attack;
        }

        public double getEpRequirement() { return epRequirement; }
        /**
         * Returns the live list, so a caller that changes it changes this section's settings.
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

    /** A spirit-dragon tier: evolving into it also needs bosses slain. */
    public static class DragonTier extends AxoConfig {
        @Comment("Bosses that must be slain to evolve into this race.")
        public int bossRequirement = 3;

        /**
         * Every dragon needs 400,000 EP and gets a bonus of 9999 health, 40,000 spiritual health
         * and 10 attack, plus the 3 bosses.
         */
        public DragonTier() {
            super(400_000, 500, 500, 1500, 5500, 9999, 40_000, 10);
        }
    }

    public static class PoisonSpirit extends AxoConfig {
        @Comment("Spider eyes that must be eaten to evolve into this race.")
        public int spiderEyeRequirement = 64;

        /**
         * Every spirit, here and in AxolotlConfig, shares 120,000 EP, 420 health, 3360 spiritual
         * health and 6 attack; only the extra requirement differs.
         */
        public PoisonSpirit() {
            super(120_000, 500, 500, 1500, 5500, 420, 3360, 6);
        }
    }

    public static class FireSpirit extends AxoConfig {
        @Comment("Fire element cores that must be carried to evolve into this race.")
        public int coreRequirement = 8;

        public FireSpirit() {
            super(120_000, 500, 500, 1500, 5500, 420, 3360, 6);
        }
    }
}
