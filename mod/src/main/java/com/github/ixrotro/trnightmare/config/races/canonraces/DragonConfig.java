/*
 * Defines the dragon race settings as one ManasConfig object. Each public field holds one tier
 * instance, and each tier's public double fields set its EP requirement, aura and magicule ranges
 * and attribute bonuses. Tier classes do not assign the fields of the abstract DragonTier base.
 * They declare fields of the same name that hide the base ones, and every DragonTier getter reads
 * its value by reflection on the runtime class, so the hiding value is the one reported. Four
 * abstract sub-bases each add one int evolution count with an abstract getter, which each concrete
 * tier implements against its own field. A separate sub-config, not a tier, holds the Spirit
 * Dragon Haki settings.
 */
package com.github.ixrotro.trnightmare.config.races.canonraces;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;
import io.github.manasmods.tensura.config.race.RaceConfig;

@SyncToClient
public class DragonConfig extends ManasConfig {

    /**
     * Each field name repeats its type name. Java keeps type names and variable names apart, so
     * "new LesserDragon()" still names the nested class. Every field gets its own instance when
     * the config is built, so no two tier fields share state.
     */
    public LesserDragon LesserDragon = new LesserDragon();
    public MediumDragon MediumDragon = new MediumDragon();
    public ArchDragon ArchDragon = new ArchDragon();
    public ElementDragon ElementDragon = new ElementDragon();
    public DragonLord DragonLord = new DragonLord();
    public DivineDragonLord DivineDragonLord = new DivineDragonLord();

    /**
     * These five daemonic tiers extend DaemonDragonTier. Besides the common tier values, each
     * carries a Daemon Essence count, read through getDaemonEssenceRequirement().
     */
    public LesserDaemonicDragon LesserDaemonicDragon = new LesserDaemonicDragon();
    public MediumDaemonicDragon MediumDaemonicDragon = new MediumDaemonicDragon();
    public ArchDaemonicDragon ArchDaemonicDragon = new ArchDaemonicDragon();
    public DaemonicDragonLord DaemonicDragonLord = new DaemonicDragonLord();
    public DevilDragonLord DevilDragonLord = new DevilDragonLord();

    /**
     * These five holy tiers extend HolyDragonTier, and their extra count is read through
     * getHolyEssenceRequirement().
     */
    public LesserHolyDragon LesserHolyDragon = new LesserHolyDragon();
    public MediumHolyDragon MediumHolyDragon = new MediumHolyDragon();
    public SaintDragon SaintDragon = new SaintDragon();
    public HeavenlyDragon HeavenlyDragon = new HeavenlyDragon();
    public DivineHeavenlyDragon DivineHeavenlyDragon = new DivineHeavenlyDragon();

    /**
     * These five nether tiers extend NetherDragonTier, and their extra count is read through
     * getAncientDebrisRequirement().
     */
    public LesserNetherDragon LesserNetherDragon = new LesserNetherDragon();
    public MediumNetherDragon MediumNetherDragon = new MediumNetherDragon();
    public ScrapDragon ScrapDragon = new ScrapDragon();
    public NetheriteDragon NetheriteDragon = new NetheriteDragon();
    public DivineNetheriteDragon DivineNetheriteDragon = new DivineNetheriteDragon();

    /**
     * These five ender tiers extend DragonTier directly, so they have only the common tier values
     * and no extra evolution count.
     */
    public LesserEnderDragon LesserEnderDragon = new LesserEnderDragon();
    public MediumEnderDragon MediumEnderDragon = new MediumEnderDragon();
    public EnderDragonPrince EnderDragonPrince = new EnderDragonPrince();
    public VoidDragon VoidDragon = new VoidDragon();
    public DivineVoidDragon DivineVoidDragon = new DivineVoidDragon();

    /**
     * These five zombie tiers also extend DragonTier directly. The lowest of them declares no
     * epRequirement, so it reports the base value of 0.
     */
    public LesserZombieDragon LesserZombieDragon = new LesserZombieDragon();
    public MediumZombieDragon MediumZombieDragon = new MediumZombieDragon();
    public DeathDragon DeathDragon = new DeathDragon();
    public GehennaDragon GehennaDragon = new GehennaDragon();
    public DivineGehennaDragon DivineGehennaDragon = new DivineGehennaDragon();

    /**
     * These five vampiric tiers extend VampiricDragonTier, and their extra count is read through
     * getZaneBloodRequirement().
     */
    public LesserThrallDragon LesserThrallDragon = new LesserThrallDragon();
    public GreaterThrallDragon GreaterThrallDragon = new GreaterThrallDragon();
    public VampiricDragon VampiricDragon = new VampiricDragon();
    public VampiricDragonLord VampiricDragonLord = new VampiricDragonLord();
    public DivineVampiricDragonLord DivineVampiricDragonLord = new DivineVampiricDragonLord();

    /**
     * This is a ManasSubConfig and not a DragonTier, so it has none of the tier getters. Its
     * fields are read directly.
     */
    public SpiritDragonHaki SpiritDragonHaki = new SpiritDragonHaki();

    /**
     * Returns a constant, slash-separated name. Changing the string makes this config resolve to a
     * different name, and values kept under the old one are not carried over by anything shown
     * here.
     */
    @Override
    public String getFileName() {
        return "nightmare/race/dragon_config";
    }

    /**
     * Base for every tier class. A subclass field with the same name hides the field declared here
     * instead of overwriting it, so the object holds both. Code in this class that reads
     * this.minAura always gets the base value (1000.0), which is why each getter goes through
     * readTierValue. Reading a field through a DragonTier-typed reference also yields the base
     * value, so other code must call the getters to see a tier's own numbers.
     */
    public static abstract class DragonTier extends RaceConfig.Default {
        /**
         * The default of 0 is what getEpRequirement() reports for tiers that don't declare their
         * own epRequirement, namely LesserDragon and LesserZombieDragon.
         */
        @Comment("EP requirement to evolve into this tier.")
        public double epRequirement = 0;
        /**
         * The base ranges are aura 1000 to 2000 and magicule 3000 to 6000. They are reported only
         * for range fields a tier leaves undeclared, and every concrete tier here declares all
         * four range fields itself.
         */
        @Comment("Minimal aura.")
        public double minAura = 1000.0;
        @Comment("Maximum aura.")
        public double maxAura = 2000.0;
        @Comment("Minimal magicule.")
        public double minMagicule = 3000.0;
        @Comment("Maximum magicule.")
        public double maxMagicule = 6000.0;
        @Comment("Bonus Size.")
        public double size = 0.0;
        /**
         * The base bonuses of 20 health and 80 spiritual health are likewise overridden by every
         * concrete tier, which declares both fields.
         */
        @Comment("Bonus Max Health.")
        public double maxHealth = 20.0;
        @Comment("Bonus Max Spiritual Health.")
        public double maxSpiritualHealth = 80.0;
        @Comment("Bonus Attack Damage.")
        public double attack = 0.0;
        @Comment("Bonus Attack Speed.")
        public double attackSpeed = 0.0;
        @Comment("Bonus Knockback Resistance.")
        public double knockbackResistance = 0.0;
        @Comment("Bonus Movement Speed.")
        public double movementSpeed = 0.0;
        @Comment("Bonus Swimming Speed Multiplier.")
        public double swimSpeed = 0.0;

        // Looks the field up on the runtime class so a subclass's shadowing field wins.
        private double readTierValue(String fieldName, double fallback) {
            // Class.getField searches the class's own public fields before those of its
            // superclasses. For LesserDragon, "minAura" therefore resolves to LesserDragon.minAura
            // (5000). "epRequirement", which LesserDragon doesn't declare, resolves up to
            // DragonTier.epRequirement (0).
            try {
                // getDouble widens an int field to double, so the same lookup would also read int
                // fields. A field of a non-numeric type would raise IllegalArgumentException,
                // which this catch does not handle.
                return this.getClass().getField(fieldName).getDouble(this);
            } catch (NoSuchFieldException | IllegalAccessException ignored) {
                // The fallback is the DragonTier field value that the calling getter passes in. A
                // name that doesn't match any public field therefore quietly yields the base
                // default instead of failing.
                return fallback;
            }
        }

        /**
         * This getter is not an override, because RaceConfig.Default does not supply it, and it
         * exists only on DragonTier. For example, MediumDragon returns 160000 and
         * DivineGehennaDragon returns 2100000.
         */
        public double getEpRequirement() {
            return readTierValue("epRequirement", this.epRequirement);
        }

        /**
         * Each override below replaces the RaceConfig.Default getter with the reflective read. For
         * example, ArchDragon.getMinAura() returns 80000, where this.minAura in this class would
         * read 1000.
         */
        @Override
        public double getMinAura() {
            return readTierValue("minAura", this.minAura);
        }

        /**
         * The getters never compare the minimum against the maximum. Each value is returned on its
         * own, so a configured maximum below its minimum would be reported unchanged.
         */
        @Override
        public double getMaxAura() {
            return readTierValue("maxAura", this.maxAura);
        }

        @Override
        public double getMinMagicule() {
            return readTierValue("minMagicule", this.minMagicule);
        }

        @Override
        public double getMaxMagicule() {
            return readTierValue("maxMagicule", this.maxMagicule);
        }

        /**
         * For example, a LesserDragon returns 0.20 here, and a DivineHeavenlyDragon returns 1.08.
         */
        @Override
        public double getSize() {
            return readTierValue("size", this.size);
        }

        /**
         * A DivineHeavenlyDragon returns 1000.0 here, while the base field it hides still holds
         * 20.0.
         */
        @Override
        public double getMaxHealth() {
            return readTierValue("maxHealth", this.maxHealth);
        }

        @Override
        public double getMaxSpiritualHealth() {
            return readTierValue("maxSpiritualHealth", this.maxSpiritualHealth);
        }

        @Override
        public double getAttack() {
            return readTierValue("attack", this.attack);
        }

        /**
         * No clamping is applied. LesserZombieDragon's -0.25 comes back as -0.25, and
         * MediumZombieDragon's -0.1 as -0.1.
         */
        @Override
        public double getAttackSpeed() {
            return readTierValue("attackSpeed", this.attackSpeed);
        }

        @Override
        public double getKnockbackResistance() {
            return readTierValue("knockbackResistance", this.knockbackResistance);
        }

        /**
         * Negative values pass through here too. LesserZombieDragon reports -0.005, and
         * MediumZombieDragon reports 0.000.
         */
        @Override
        public double getMovementSpeed() {
            return readTierValue("movementSpeed", this.movementSpeed);
        }

        /**
         * LesserZombieDragon reports -0.05 here, and DeathDragon reports 0.000.
         */
        @Override
        public double getSwimSpeed() {
            return readTierValue("swimSpeed", this.swimSpeed);
        }
    }

    /**
     * This is the entry tier of the base line. It declares no epRequirement, so getEpRequirement()
     * finds only the inherited field and returns 0. Every other base-line tier declares a positive
     * requirement.
     */
    public static class LesserDragon extends DragonTier {
        public double minAura = 5000;
        public double maxAura = 14000;
        public double minMagicule = 12000;
        public double maxMagicule = 32000;
        public double size = 0.20;
        public double maxHealth = 45.0;
        public double maxSpiritualHealth = 130.0;
        public double attack = 1.8;
        public double attackSpeed = 0.1;
        public double knockbackResistance = 0.15;
        public double movementSpeed = 0.01;
        public double swimSpeed = 0.05;
    }

    /**
     * Each field here hides the base field of the same name. getMaxMagicule() returns 160000,
     * while the hidden DragonTier copy on the same object still holds 6000.
     */
    public static class MediumDragon extends DragonTier {
        public double epRequirement = 160000;
        public double minAura = 40000;
        public double maxAura = 80000;
        public double minMagicule = 120000;
        public double maxMagicule = 160000;
        public double size = 0.35;
        public double maxHealth = 170.0;
        public double maxSpiritualHealth = 360.0;
        public double attack = 1.2;
        public double attackSpeed = 0.0;
        public double knockbackResistance = 0.25;
        public double movementSpeed = 0.015;
        public double swimSpeed = 0.08;
    }

    /**
     * Its attack (1.8) equals LesserDragon's and is higher than MediumDragon's (1.2). Each tier's
     * values are independent, and nothing here requires them to rise from tier to tier.
     */
    public static class ArchDragon extends DragonTier {
        public double epRequirement = 400000;
        public double minAura = 80000;
        public double maxAura = 150000;
        public double minMagicule = 250000;
        public double maxMagicule = 300000;
        public double size = 0.5;
        public double maxHealth = 444.0;
        public double maxSpiritualHealth = 888.0;
        public double attack = 1.8;
        public double attackSpeed = 0.1;
        public double knockbackResistance = 0.35;
        public double movementSpeed = 0.02;
        public double swimSpeed = 0.12;
    }

    /**
     * This tier adds an int count that sits outside the DragonTier getter set. No readTierValue
     * call reads it; only getEssenceRequirement() does.
     */
    public static class ElementDragon extends DragonTier {
        public double epRequirement = 800000;
        @Comment("Elemental Essence required to evolve into Element Dragon.")
        public int essenceRequirement = 25;
        public double minAura = 180000;
        public double maxAura = 300000;
        public double minMagicule = 350000;
        public double maxMagicule = 600000;
        public double size = 0.65;
        public double maxHealth = 777.0;
        public double maxSpiritualHealth = 1000.0;
        public double attack = 2.3;
        public double attackSpeed = 0.2;
        public double knockbackResistance = 0.45;
        public double movementSpeed = 0.025;
        public double swimSpeed = 0.15;

        /**
         * Returns this class's own field directly. DragonTier declares no essenceRequirement, so
         * there is no hidden copy to confuse, and the default returned is 25.
         */
        public int getEssenceRequirement() {
            return this.essenceRequirement;
        }
    }

    /**
     * Its epRequirement of 800000 is the same as ElementDragon's, and it has no essence field.
     */
    public static class DragonLord extends DragonTier {
        public double epRequirement = 800000;
        public double minAura = 350000;
        public double maxAura = 600000;
        public double minMagicule = 700000;
        public double maxMagicule = 1200000;
        public double size = 0.8;
        public double maxHealth = 800.0;
        public double maxSpiritualHealth = 1150.0;
        public double attack = 2.8;
        public double attackSpeed = 0.25;
        public double knockbackResistance = 0.6;
        public double movementSpeed = 0.030;
        public double swimSpeed = 0.20;
    }

    /**
     * This is the top base-line tier. getMaxSpiritualHealth() returns 8100.0, the largest jump in
     * this line, up from DragonLord's 1150.0.
     */
    public static class DivineDragonLord extends DragonTier {
        public double epRequirement = 2000000;
        public double minAura = 800000;
        public double maxAura = 1500000;
        public double minMagicule = 1500000;
        public double maxMagicule = 3000000;
        public double size = 1.0;
        public double maxHealth = 990.0;
        public double maxSpiritualHealth = 8100.0;
        public double attack = 3.5;
        public double attackSpeed = 0.35;
        public double knockbackResistance = 0.8;
        public double movementSpeed = 0.035;
        public double swimSpeed = 0.25;
    }

    /**
     * Adds an int essenceRequirement with a default of 1, plus an abstract getter. Each concrete
     * subclass declares its own essenceRequirement and writes the getter itself. In that getter,
     * this.essenceRequirement binds at compile time to the subclass's field, not to this one.
     */
    public static abstract class DaemonDragonTier extends DragonTier {
        @Comment("Daemon Essence required to evolve into this tier.")
        public int essenceRequirement = 1;

        /**
         * Being abstract, this getter forces every concrete daemonic tier to supply a value. It
         * does not use reflection, so it is tied to the field visible from the class that
         * implements it.
         */
        public abstract int getDaemonEssenceRequirement();
    }

    /**
     * Entry tier of the daemonic line. It needs 160000 EP and, per its own field, 2 Daemon
     * Essence.
     */
    public static class LesserDaemonicDragon extends DaemonDragonTier {
        public double epRequirement = 160000;
        public double minAura = 18000;
        public double maxAura = 40000;
        public double minMagicule = 22000;
        public double maxMagicule = 50000;
        public double size = 0.25;
        public double maxHealth = 90.0;
        public double maxSpiritualHealth = 180.0;
        public double attack = 1.4;
        public double attackSpeed = 0.05;
        public double knockbackResistance = 0.2;
        public double movementSpeed = 0.01;
        public double swimSpeed = 0.05;
        @Comment("Daemon Essence required to evolve into this tier.")
        public int essenceRequirement = 2;

        /**
         * Returns 2, not the base 1, because the field name here resolves to this class's
         * declaration.
         */
        @Override
        public int getDaemonEssenceRequirement() {
            return this.essenceRequirement;
        }
    }

    /**
     * Its getter returns 4, while a DaemonDragonTier-typed reference reading essenceRequirement
     * directly would see 1.
     */
    public static class MediumDaemonicDragon extends DaemonDragonTier {
        public double epRequirement = 400000;
        public double minAura = 60000;
        public double maxAura = 110000;
        public double minMagicule = 90000;
        public double maxMagicule = 180000;
        public double size = 0.40;
        public double maxHealth = 220.0;
        public double maxSpiritualHealth = 480.0;
        public double attack = 1.8;
        public double attackSpeed = 0.08;
        public double knockbackResistance = 0.3;
        public double movementSpeed = 0.015;
        public double swimSpeed = 0.08;
        @Comment("Daemon Essence required to evolve into this tier.")
        public int essenceRequirement = 4;

        @Override
        public int getDaemonEssenceRequirement() {
            return this.essenceRequirement;
        }
    }

    /**
     * Its Daemon Essence count is 8, following the 2, 4, 8, 12, 16 steps used across the daemonic
     * tiers.
     */
    public static class ArchDaemonicDragon extends DaemonDragonTier {
        public double epRequirement = 800000;
        public double minAura = 150000;
        public double maxAura = 260000;
        public double minMagicule = 250000;
        public double maxMagicule = 400000;
        public double size = 0.60;
        public double maxHealth = 500.0;
        public double maxSpiritualHealth = 900.0;
        public double attack = 2.4;
        public double attackSpeed = 0.12;
        public double knockbackResistance = 0.4;
        public double movementSpeed = 0.02;
        public double swimSpeed = 0.12;
        @Comment("Daemon Essence required to evolve into this tier.")
        public int essenceRequirement = 8;

        @Override
        public int getDaemonEssenceRequirement() {
            return this.essenceRequirement;
        }
    }

    /**
     * Needs 1500000 EP and 12 Daemon Essence, and sits between ArchDaemonicDragon and
     * DevilDragonLord.
     */
    public static class DaemonicDragonLord extends DaemonDragonTier {
        public double epRequirement = 1500000;
        public double minAura = 320000;
        public double maxAura = 600000;
        public double minMagicule = 500000;
        public double maxMagicule = 900000;
        public double size = 0.82;
        public double maxHealth = 720.0;
        public double maxSpiritualHealth = 1200.0;
        public double attack = 3.0;
        public double attackSpeed = 0.18;
        public double knockbackResistance = 0.55;
        public double movementSpeed = 0.025;
        public double swimSpeed = 0.16;
        @Comment("Daemon Essence required to evolve into this tier.")
        public int essenceRequirement = 12;

        @Override
        public int getDaemonEssenceRequirement() {
            return this.essenceRequirement;
        }
    }

    /**
     * Top daemonic tier. Its getters return 3000000 EP, 16 essence and 7800.0 spiritual health.
     */
    public static class DevilDragonLord extends DaemonDragonTier {
        public double epRequirement = 3000000;
        public double minAura = 900000;
        public double maxAura = 1700000;
        public double minMagicule = 1400000;
        public double maxMagicule = 2800000;
        public double size = 1.05;
        public double maxHealth = 980.0;
        public double maxSpiritualHealth = 7800.0;
        public double attack = 4.0;
        public double attackSpeed = 0.20;
        public double knockbackResistance = 0.85;
        public double movementSpeed = 0.030;
        public double swimSpeed = 0.20;
        @Comment("Daemon Essence required to evolve into this tier.")
        public int essenceRequirement = 16;

        @Override
        public int getDaemonEssenceRequirement() {
            return this.essenceRequirement;
        }
    }

    /**
     * Follows the same pattern as DaemonDragonTier: a base int of 1, hidden by each concrete holy
     * tier's own field and read only through the abstract getter that the tier implements.
     */
    public static abstract class HolyDragonTier extends DragonTier {
        @Comment("Holy Essence required to evolve into this tier.")
        public int essenceRequirement = 1;

        /**
         * Each implementation returns its own class's essenceRequirement, so the value comes from
         * the concrete tier and not from this base.
         */
        public abstract int getHolyEssenceRequirement();
    }

    /**
     * Entry holy tier. getHolyEssenceRequirement() returns 2 and getEpRequirement() returns
     * 160000.
     */
    public static class LesserHolyDragon extends HolyDragonTier {
        public double epRequirement = 160000;
        public double minAura = 18000;
        public double maxAura = 40000;
        public double minMagicule = 25000;
        public double maxMagicule = 55000;
        public double size = 0.24;
        public double maxHealth = 95.0;
        public double maxSpiritualHealth = 190.0;
        public double attack = 1.45;
        public double attackSpeed = 0.06;
        public double knockbackResistance = 0.2;
        public double movementSpeed = 0.01;
        public double swimSpeed = 0.05;
        @Comment("Holy Essence required to evolve into this tier.")
        public int essenceRequirement = 2;

        /**
         * Binds to this class's essenceRequirement (2). The HolyDragonTier copy, holding 1, is
         * left unused by this path.
         */
        @Override
        public int getHolyEssenceRequirement() {
            return this.essenceRequirement;
        }
    }

    /**
     * Returns 4 Holy Essence and a movementSpeed bonus of 0.015 through the reflective getter.
     */
    public static class MediumHolyDragon extends HolyDragonTier {
        public double epRequirement = 400000;
        public double minAura = 65000;
        public double maxAura = 120000;
        public double minMagicule = 100000;
        public double maxMagicule = 190000;
        public double size = 0.42;
        public double maxHealth = 240.0;
        public double maxSpiritualHealth = 500.0;
        public double attack = 1.9;
        public double attackSpeed = 0.09;
        public double knockbackResistance = 0.3;
        public double movementSpeed = 0.015;
        public double swimSpeed = 0.08;
        @Comment("Holy Essence required to evolve into this tier.")
        public int essenceRequirement = 4;

        @Override
        public int getHolyEssenceRequirement() {
            return this.essenceRequirement;
        }
    }

    /**
     * Returns 8 Holy Essence and needs 800000 EP.
     */
    public static class SaintDragon extends HolyDragonTier {
        public double epRequirement = 800000;
        public double minAura = 160000;
        public double maxAura = 280000;
        public double minMagicule = 260000;
        public double maxMagicule = 420000;
        public double size = 0.62;
        public double maxHealth = 520.0;
        public double maxSpiritualHealth = 930.0;
        public double attack = 2.5;
        public double attackSpeed = 0.13;
        public double knockbackResistance = 0.42;
        public double movementSpeed = 0.020;
        public double swimSpeed = 0.12;
        @Comment("Holy Essence required to evolve into this tier.")
        public int essenceRequirement = 8;

        @Override
        public int getHolyEssenceRequirement() {
            return this.essenceRequirement;
        }
    }

    /**
     * Returns 12 Holy Essence and needs 1500000 EP.
     */
    public static class HeavenlyDragon extends HolyDragonTier {
        public double epRequirement = 1500000;
        public double minAura = 340000;
        public double maxAura = 620000;
        public double minMagicule = 520000;
        public double maxMagicule = 950000;
        public double size = 0.85;
        public double maxHealth = 760.0;
        public double maxSpiritualHealth = 1300.0;
        public double attack = 3.1;
        public double attackSpeed = 0.18;
        public double knockbackResistance = 0.58;
        public double movementSpeed = 0.025;
        public double swimSpeed = 0.16;
        @Comment("Holy Essence required to evolve into this tier.")
        public int essenceRequirement = 12;

        @Override
        public int getHolyEssenceRequirement() {
            return this.essenceRequirement;
        }
    }

    /**
     * Top holy tier, returning 16 Holy Essence. Its range and health values match
     * DivineNetheriteDragon's, though the two objects are separate and each can be changed on its
     * own.
     */
    public static class DivineHeavenlyDragon extends HolyDragonTier {
        public double epRequirement = 3000000;
        public double minAura = 900000;
        public double maxAura = 1700000;
        public double minMagicule = 1500000;
        public double maxMagicule = 3000000;
        public double size = 1.08;
        public double maxHealth = 1000.0;
        public double maxSpiritualHealth = 8500.0;
        public double attack = 4.1;
        public double attackSpeed = 0.22;
        public double knockbackResistance = 0.88;
        public double movementSpeed = 0.030;
        public double swimSpeed = 0.20;
        @Comment("Holy Essence required to evolve into this tier.")
        public int essenceRequirement = 16;

        @Override
        public int getHolyEssenceRequirement() {
            return this.essenceRequirement;
        }
    }

    /**
     * Uses a separate int field name, ancientDebrisRequirement, with a default of 1 that concrete
     * nether tiers hide with their own value.
     */
    public static abstract class NetherDragonTier extends DragonTier {
        @Comment("Ancient Debris required to evolve into this tier.")
        public int ancientDebrisRequirement = 1;

        /**
         * Implementations return their class's own ancientDebrisRequirement, bound at compile time
         * as with the other sub-bases.
         */
        public abstract int getAncientDebrisRequirement();
    }

    /**
     * Entry nether tier. It returns 2 Ancient Debris and 160000 EP.
     */
    public static class LesserNetherDragon extends NetherDragonTier {
        public double epRequirement = 160000;
        public double minAura = 18000;
        public double maxAura = 40000;
        public double minMagicule = 20000;
        public double maxMagicule = 48000;
        public double size = 0.23;
        public double maxHealth = 88.0;
        public double maxSpiritualHealth = 175.0;
        public double attack = 1.35;
        public double attackSpeed = 0.05;
        public double knockbackResistance = 0.2;
        public double movementSpeed = 0.01;
        public double swimSpeed = 0.05;
        @Comment("Ancient Debris required to evolve into this tier.")
        public int ancientDebrisRequirement = 2;

        /**
         * Returns 2, this class's own value, not the base 1.
         */
        @Override
        public int getAncientDebrisRequirement() {
            return this.ancientDebrisRequirement;
        }
    }

    /**
     * Returns 4 Ancient Debris.
     */
    public static class MediumNetherDragon extends NetherDragonTier {
        public double epRequirement = 400000;
        public double minAura = 62000;
        public double maxAura = 115000;
        public double minMagicule = 98000;
        public double maxMagicule = 185000;
        public double size = 0.40;
        public double maxHealth = 230.0;
        public double maxSpiritualHealth = 470.0;
        public double attack = 1.8;
        public double attackSpeed = 0.08;
        public double knockbackResistance = 0.3;
        public double movementSpeed = 0.015;
        public double swimSpeed = 0.08;
        @Comment("Ancient Debris required to evolve into this tier.")
        public int ancientDebrisRequirement = 4;

        @Override
        public int getAncientDebrisRequirement() {
            return this.ancientDebrisRequirement;
        }
    }

    /**
     * Returns 8 Ancient Debris and needs 800000 EP.
     */
    public static class ScrapDragon extends NetherDragonTier {
        public double epRequirement = 800000;
        public double minAura = 150000;
        public double maxAura = 260000;
        public double minMagicule = 250000;
        public double maxMagicule = 410000;
        public double size = 0.60;
        public double maxHealth = 500.0;
        public double maxSpiritualHealth = 900.0;
        public double attack = 2.4;
        public double attackSpeed = 0.12;
        public double knockbackResistance = 0.4;
        public double movementSpeed = 0.020;
        public double swimSpeed = 0.12;
        @Comment("Ancient Debris required to evolve into this tier.")
        public int ancientDebrisRequirement = 8;

        @Override
        public int getAncientDebrisRequirement() {
            return this.ancientDebrisRequirement;
        }
    }

    /**
     * Returns 10 Ancient Debris here, then the top tier returns 16.
     */
    public static class NetheriteDragon extends NetherDragonTier {
        public double epRequirement = 1500000;
        public double minAura = 340000;
        public double maxAura = 620000;
        public double minMagicule = 520000;
        public double maxMagicule = 950000;
        public double size = 0.84;
        public double maxHealth = 740.0;
        public double maxSpiritualHealth = 1300.0;
        public double attack = 3.1;
        public double attackSpeed = 0.18;
        public double knockbackResistance = 0.6;
        public double movementSpeed = 0.025;
        public double swimSpeed = 0.16;
        @Comment("Ancient Debris required to evolve into this tier.")
        public int ancientDebrisRequirement = 10;

        @Override
        public int getAncientDebrisRequirement() {
            return this.ancientDebrisRequirement;
        }
    }

    /**
     * Top nether tier. It returns 16 Ancient Debris and 3000000 EP.
     */
    public static class DivineNetheriteDragon extends NetherDragonTier {
        public double epRequirement = 3000000;
        public double minAura = 900000;
        public double maxAura = 1700000;
        public double minMagicule = 1500000;
        public double maxMagicule = 3000000;
        public double size = 1.08;
        public double maxHealth = 1000.0;
        public double maxSpiritualHealth = 8500.0;
        public double attack = 4.1;
        public double attackSpeed = 0.22;
        public double knockbackResistance = 0.88;
        public double movementSpeed = 0.030;
        public double swimSpeed = 0.20;
        @Comment("Ancient Debris required to evolve into this tier.")
        public int ancientDebrisRequirement = 16;

        @Override
        public int getAncientDebrisRequirement() {
            return this.ancientDebrisRequirement;
        }
    }

    /**
     * The ender line has no extra evolution count and is described entirely by the DragonTier
     * getters. Its first tier needs 160000 EP.
     */
    public static class LesserEnderDragon extends DragonTier {
        public double epRequirement = 160000;
        public double minAura = 18000;
        public double maxAura = 40000;
        public double minMagicule = 22000;
        public double maxMagicule = 50000;
        public double size = 0.24;
        public double maxHealth = 90.0;
        public double maxSpiritualHealth = 180.0;
        public double attack = 1.4;
        public double attackSpeed = 0.05;
        public double knockbackResistance = 0.2;
        public double movementSpeed = 0.01;
        public double swimSpeed = 0.05;
    }

    /**
     * Same common values as MediumDaemonicDragon, but without an essence field.
     */
    public static class MediumEnderDragon extends DragonTier {
        public double epRequirement = 400000;
        public double minAura = 60000;
        public double maxAura = 110000;
        public double minMagicule = 90000;
        public double maxMagicule = 180000;
        public double size = 0.40;
        public double maxHealth = 220.0;
        public double maxSpiritualHealth = 480.0;
        public double attack = 1.8;
        public double attackSpeed = 0.08;
        public double knockbackResistance = 0.3;
        public double movementSpeed = 0.015;
        public double swimSpeed = 0.08;
    }

    /**
     * Returns 800000 EP and a size bonus of 0.60.
     */
    public static class EnderDragonPrince extends DragonTier {
        public double epRequirement = 800000;
        public double minAura = 150000;
        public double maxAura = 260000;
        public double minMagicule = 250000;
        public double maxMagicule = 400000;
        public double size = 0.60;
        public double maxHealth = 500.0;
        public double maxSpiritualHealth = 900.0;
        public double attack = 2.4;
        public double attackSpeed = 0.12;
        public double knockbackResistance = 0.4;
        public double movementSpeed = 0.020;
        public double swimSpeed = 0.12;
    }

    /**
     * Returns 1500000 EP and a knockback resistance of 0.55.
     */
    public static class VoidDragon extends DragonTier {
        public double epRequirement = 1500000;
        public double minAura = 320000;
        public double maxAura = 600000;
        public double minMagicule = 500000;
        public double maxMagicule = 900000;
        public double size = 0.82;
        public double maxHealth = 720.0;
        public double maxSpiritualHealth = 1200.0;
        public double attack = 3.0;
        public double attackSpeed = 0.18;
        public double knockbackResistance = 0.55;
        public double movementSpeed = 0.025;
        public double swimSpeed = 0.16;
    }

    /**
     * Top ender tier. It returns 3000000 EP and 7800.0 spiritual health.
     */
    public static class DivineVoidDragon extends DragonTier {
        public double epRequirement = 3000000;
        public double minAura = 900000;
        public double maxAura = 1700000;
        public double minMagicule = 1400000;
        public double maxMagicule = 2800000;
        public double size = 1.05;
        public double maxHealth = 980.0;
        public double maxSpiritualHealth = 7800.0;
        public double attack = 4.0;
        public double attackSpeed = 0.20;
        public double knockbackResistance = 0.85;
        public double movementSpeed = 0.030;
        public double swimSpeed = 0.20;
    }

    public static abstract class VampiricDragonTier extends DragonTier {
        @Comment("Zane Blood required to evolve into this tier.")
        public int zaneBloodRequirement = 1;

        /**
         * Each concrete vampiric tier returns its own zaneBloodRequirement through this getter.
         */
        public abstract int getZaneBloodRequirement();
    }

    /**
     * Entry vampiric tier, with a lower EP requirement (120000) than the other lines' entry tiers
     * (160000).
     */
    public static class LesserThrallDragon extends VampiricDragonTier {
        public double epRequirement = 120000;
        public double minAura = 18000;
        public double maxAura = 42000;
        public double minMagicule = 24000;
        public double maxMagicule = 50000;
        public double size = 0.25;
        public double maxHealth = 70.0;
        public double maxSpiritualHealth = 170.0;
        public double attack = 1.4;
        public double attackSpeed = 0.05;
        public double knockbackResistance = 0.2;
        public double movementSpeed = 0.01;
        public double swimSpeed = 0.05;
        /**
         * Hides the base value of 1, so getZaneBloodRequirement() below returns 2.
         */
        public int zaneBloodRequirement = 2;

        @Override
        public int getZaneBloodRequirement() {
            return this.zaneBloodRequirement;
        }
    }

    /**
     * Returns 300000 EP and 4 Zane Blood.
     */
    public static class GreaterThrallDragon extends VampiricDragonTier {
        public double epRequirement = 300000;
        public double minAura = 55000;
        public double maxAura = 110000;
        public double minMagicule = 90000;
        public double maxMagicule = 180000;
        public double size = 0.40;
        public double maxHealth = 170.0;
        public double maxSpiritualHealth = 420.0;
        public double attack = 1.9;
        public double attackSpeed = 0.08;
        public double knockbackResistance = 0.3;
        public double movementSpeed = 0.015;
        public double swimSpeed = 0.08;
        public int zaneBloodRequirement = 4;

        @Override
        public int getZaneBloodRequirement() {
            return this.zaneBloodRequirement;
        }
    }

    /**
     * Returns 650000 EP and 8 Zane Blood.
     */
    public static class VampiricDragon extends VampiricDragonTier {
        public double epRequirement = 650000;
        public double minAura = 140000;
        public double maxAura = 280000;
        public double minMagicule = 250000;
        public double maxMagicule = 420000;
        public double size = 0.60;
        public double maxHealth = 470.0;
        public double maxSpiritualHealth = 900.0;
        public double attack = 2.4;
        public double attackSpeed = 0.12;
        public double knockbackResistance = 0.4;
        public double movementSpeed = 0.020;
        public double swimSpeed = 0.12;
        public int zaneBloodRequirement = 8;

        @Override
        public int getZaneBloodRequirement() {
            return this.zaneBloodRequirement;
        }
    }

    /**
     * Returns 1400000 EP and 12 Zane Blood.
     */
    public static class VampiricDragonLord extends VampiricDragonTier {
        public double epRequirement = 1400000;
        public double minAura = 320000;
        public double maxAura = 620000;
        public double minMagicule = 500000;
        public double maxMagicule = 950000;
        public double size = 0.85;
        public double maxHealth = 760.0;
        public double maxSpiritualHealth = 1300.0;
        public double attack = 3.0;
        public double attackSpeed = 0.18;
        public double knockbackResistance = 0.58;
        public double movementSpeed = 0.025;
        public double swimSpeed = 0.16;
        public int zaneBloodRequirement = 12;

        @Override
        public int getZaneBloodRequirement() {
            return this.zaneBloodRequirement;
        }
    }

    /**
     * Top vampiric tier. It returns 3000000 EP and 16 Zane Blood.
     */
    public static class DivineVampiricDragonLord extends VampiricDragonTier {
        public double epRequirement = 3000000;
        public double minAura = 900000;
        public double maxAura = 1700000;
        public double minMagicule = 1500000;
        public double maxMagicule = 3000000;
        public double size = 1.05;
        public double maxHealth = 1000.0;
        public double maxSpiritualHealth = 8500.0;
        public double attack = 4.1;
        public double attackSpeed = 0.22;
        public double knockbackResistance = 0.88;
        public double movementSpeed = 0.030;
        public double swimSpeed = 0.20;
        public int zaneBloodRequirement = 16;

        @Override
        public int getZaneBloodRequirement() {
            return this.zaneBloodRequirement;
        }
    }

    /**
     * Lowest zombie tier, with no epRequirement declared, so it reports 0. Its attackSpeed
     * (-0.25), movementSpeed (-0.005) and swimSpeed (-0.05) are negative bonuses and are returned
     * as is.
     */
    public static class LesserZombieDragon extends DragonTier {
        public double minAura = 6000;
        public double maxAura = 12000;
        public double minMagicule = 8000;
        public double maxMagicule = 16000;
        public double size = 0.20;
        public double maxHealth = 45.0;
        public double maxSpiritualHealth = 80.0;
        public double attack = 1.0;
        public double attackSpeed = -0.25;
        public double knockbackResistance = 0.2;
        public double movementSpeed = -0.005;
        public double swimSpeed = -0.05;
    }

    /**
     * Its epRequirement of 100000 is the lowest positive one in this file. Its movementSpeed is
     * declared as 0.000, which equals the base default.
     */
    public static class MediumZombieDragon extends DragonTier {
        public double epRequirement = 100000;
        public double minAura = 24000;
        public double maxAura = 45000;
        public double minMagicule = 35000;
        public double maxMagicule = 70000;
        public double size = 0.35;
        public double maxHealth = 90.0;
        public double maxSpiritualHealth = 340.0;
        public double attack = 1.6;
        public double attackSpeed = -0.1;
        public double knockbackResistance = 0.35;
        public double movementSpeed = 0.000;
        public double swimSpeed = -0.02;
    }

    /**
     * Its attackSpeed and swimSpeed are declared as 0.000, which still hides the base fields, so
     * the getters read these zeros.
     */
    public static class DeathDragon extends DragonTier {
        public double epRequirement = 400000;
        public double minAura = 90000;
        public double maxAura = 180000;
        public double minMagicule = 160000;
        public double maxMagicule = 320000;
        public double size = 0.55;
        public double maxHealth = 370.0;
        public double maxSpiritualHealth = 560.0;
        public double attack = 2.2;
        public double attackSpeed = 0.000;
        public double knockbackResistance = 0.5;
        public double movementSpeed = 0.010;
        public double swimSpeed = 0.000;
    }

    /**
     * Returns 800000 EP and 2520.0 spiritual health.
     */
    public static class GehennaDragon extends DragonTier {
        public double epRequirement = 800000;
        public double minAura = 380000;
        public double maxAura = 680000;
        public double minMagicule = 700000;
        public double maxMagicule = 1300000;
        public double size = 0.85;
        public double maxHealth = 740.0;
        public double maxSpiritualHealth = 2520.0;
        public double attack = 3.0;
        public double attackSpeed = 0.100;
        public double knockbackResistance = 0.70;
        public double movementSpeed = 0.020;
        public double swimSpeed = 0.050;
    }

    /**
     * Top zombie tier. It returns 2100000 EP and a maxMagicule of 3200000, the highest in this
     * file.
     */
    public static class DivineGehennaDragon extends DragonTier {
        public double epRequirement = 2100000;
        public double minAura = 900000;
        public double maxAura = 1700000;
        public double minMagicule = 1700000;
        public double maxMagicule = 3200000;
        public double size = 1.05;
        public double maxHealth = 900.0;
        public double maxSpiritualHealth = 7850.0;
        public double attack = 3.8;
        public double attackSpeed = 0.200;
        public double knockbackResistance = 0.9;
        public double movementSpeed = 0.030;
        public double swimSpeed = 0.100;
    }

    /**
     * Holds plain public fields with no reflective getters and no field hiding, so its values are
     * read exactly as declared.
     */
    public static class SpiritDragonHaki extends ManasSubConfig {

        @Comment("Whether dragon-line races can gain Spirit Dragon Haki by eating Dragon Essence.")
        public boolean enabled = true;

        @Comment("Chance (0.0 - 1.0) to gain Spirit Dragon Haki each time a dragon-line race eats Dragon Essence.")
        public double chancePerEssence = 0.01;

        @Comment("Total Dragon Essence eaten at which Spirit Dragon Haki is always granted. 0 disables the guarantee.")
        public int guaranteedEssenceEaten = 50;
    }
}
