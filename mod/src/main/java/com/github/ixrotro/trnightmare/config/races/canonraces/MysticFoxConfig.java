/*
 * Holds stat settings for six fox race tiers, each kept as a nested object inside one config file.
 * FoxTier supplies defaults and overrides the race getters. Each tier subclass declares public
 * fields with the same names as FoxTier's, which hides the base fields instead of overriding them,
 * so a plain this.minAura inside FoxTier would always read the base 1000. Every getter therefore
 * goes through readTierValue, which looks the field up by name on the runtime class. A tier that
 * leaves a field out, such as LesserMysticFox with epRequirement, falls back to the FoxTier value.
 */
package com.github.ixrotro.trnightmare.config.races.canonraces;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;
import io.github.manasmods.tensura.config.race.RaceConfig;

@SyncToClient
public class MysticFoxConfig extends ManasConfig {

    /**
     * One object per tier, each field named after its type; together they make up the single
     * config file.
     */
    public LesserMysticFox LesserMysticFox = new LesserMysticFox();
    public GreaterMysticFox GreaterMysticFox = new GreaterMysticFox();
    public Ninehead Ninehead = new Ninehead();
    public Ninetail Ninetail = new Ninetail();
    public SoulBeast SoulBeast = new SoulBeast();
    public DivineFox DivineFox = new DivineFox();

    @Override
    public String getFileName() {
        return "nightmare/race/mystic_fox_config";
    }

    /**
     * Abstract, so only the six tier subclasses are ever created. Its field values serve as
     * defaults for any field a tier leaves out and as fallbacks inside readTierValue.
     */
    public abstract static class FoxTier extends RaceConfig.Default {

        @Comment("EP requirement to evolve into this tier.")
        public double epRequirement = 0.0;

        @Comment("Minimal aura.")
        public double minAura = 1000.0;
        @Comment("Maximum aura.")
        public double maxAura = 2000.0;

        @Comment("Minimal magicule.")
        public double minMagicule = 2000.0;
        @Comment("Maximum magicule.")
        public double maxMagicule = 4000.0;

        @Comment("Bonus Size.")
        public double size = 0.0;
        @Comment("Bonus Max Health.")
        public double maxHealth = 15.0;
        @Comment("Bonus Max Spiritual Health.")
        public double maxSpiritualHealth = 60.0;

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

        // Subclasses hide these fields, so the value is looked up on the runtime class.
        private double readTierValue(String fieldName, double fallback) {
            // getField searches the runtime class's own public fields before its superclasses, so
            // for LesserMysticFox the name "minAura" finds 4000, not FoxTier's 1000.
            try {
                // getDouble reads only primitive numeric fields. Redeclaring one of these in a
                // tier with another type would throw IllegalArgumentException, which this catch
                // does not handle.
                return this.getClass().getField(fieldName).getDouble(this);
            } catch (NoSuchFieldException | IllegalAccessException ignored) {
                // Reached only when the lookup fails, for example when a field is renamed but its
                // string here is not. The getter then quietly returns the FoxTier default instead
                // of failing.
                return fallback;
            }
        }

        /**
         * Not an override. LesserMysticFox declares no epRequirement, so the lookup finds
         * FoxTier's field and returns 0.0 for that tier.
         */
        public double getEpRequirement() {
            return readTierValue("epRequirement", this.epRequirement);
        }

        /**
         * Each getter passes its field name as a string, so renaming a field means changing that
         * string too.
         */
        @Override
        public double getMinAura() {
            return readTierValue("minAura", this.minAura);
        }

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

        @Override
        public double getSize() {
            return readTierValue("size", this.size);
        }

        /**
         * Example: for Ninetail this returns 450, whereas this.maxHealth on its own would give
         * FoxTier's 15.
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

        @Override
        public double getAttackSpeed() {
            return readTierValue("attackSpeed", this.attackSpeed);
        }

        @Override
        public double getKnockbackResistance() {
            return readTierValue("knockbackResistance", this.knockbackResistance);
        }

        @Override
        public double getMovementSpeed() {
            return readTierValue("movementSpeed", this.movementSpeed);
        }

        @Override
        public double getSwimSpeed() {
            return readTierValue("swimSpeed", this.swimSpeed);
        }
    }

    /**
     * Redeclares every stat except epRequirement as a public double, which is what readTierValue
     * needs in order to find the tier's values.
     */
    public static class LesserMysticFox extends FoxTier {

        public double minAura = 4000.0;
        public double maxAura = 9000.0;
        public double minMagicule = 8000.0;
        public double maxMagicule = 16000.0;
        public double size = -0.5;
        public double maxHealth = 25.0;
        public double maxSpiritualHealth = 100.0;
        public double attack = 0.7;
        public double attackSpeed = 0.15;
        public double knockbackResistance = 0.10;
        public double movementSpeed = 0.03;
        public double swimSpeed = 0.02;
    }

    public static class GreaterMysticFox extends FoxTier {

        /**
         * epRequirement rises across the tiers: 45000 here, then 160000 for Ninehead, 420000 for
         * Ninetail, 900000 for SoulBeast and 2000000 for DivineFox.
         */
        public double epRequirement = 45000.0;
        public double minAura = 18000.0;
        public double maxAura = 34000.0;
        public double minMagicule = 36000.0;
        public double maxMagicule = 72000.0;
        /**
         * Only this tier and LesserMysticFox set a negative size; the later tiers put it back to
         * 0.0.
         */
        public double size = -0.5;
        public double maxHealth = 155.0;
        public double maxSpiritualHealth = 230.0;
        public double attack = 1.1;
        public double attackSpeed = 0.20;
        public double knockbackResistance = 0.20;
        public double movementSpeed = 0.04;
        public double swimSpeed = 0.05;
    }

    public static class Ninehead extends FoxTier {

        public double epRequirement = 160000.0;
        public double minAura = 70000.0;
        public double maxAura = 130000.0;
        public double minMagicule = 140000.0;
        public double maxMagicule = 260000.0;
        public double size = 0.0;
        public double maxHealth = 295.0;
        public double maxSpiritualHealth = 430.0;
        public double attack = 1.7;
        public double attackSpeed = 0.25;
        public double knockbackResistance = 0.35;
        public double movementSpeed = 0.045;
        public double swimSpeed = 0.08;
    }

    public static class Ninetail extends FoxTier {

        public double epRequirement = 420000.0;
        public double minAura = 170000.0;
        public double maxAura = 300000.0;
        public double minMagicule = 320000.0;
        public double maxMagicule = 580000.0;
        public double size = 0.0;
        public double maxHealth = 450.0;
        public double maxSpiritualHealth = 720.0;
        public double attack = 2.2;
        public double attackSpeed = 0.30;
        public double knockbackResistance = 0.50;
        public double movementSpeed = 0.05;
        public double swimSpeed = 0.10;
    }

    public static class SoulBeast extends FoxTier {

        public double epRequirement = 900000.0;
        public double minAura = 360000.0;
        public double maxAura = 650000.0;
        public double minMagicule = 700000.0;
        public double maxMagicule = 1250000.0;
        public double size = 0.0;
        public double maxHealth = 600.0;
        public double maxSpiritualHealth = 4200.0;
        public double attack = 2.9;
        public double attackSpeed = 0.35;
        public double knockbackResistance = 0.70;
        public double movementSpeed = 0.055;
        public double swimSpeed = 0.12;
    }

    /**
     * Holds the largest value of the six tiers in every field except size, with maxSpiritualHealth
     * rising from SoulBeast's 4200 to 6541.
     */
    public static class DivineFox extends FoxTier {

        public double epRequirement = 2000000.0;
        public double minAura = 800000.0;
        public double maxAura = 1400000.0;
        public double minMagicule = 1600000.0;
        public double maxMagicule = 2800000.0;
        public double size = 0.0;
        public double maxHealth = 999.0;
        public double maxSpiritualHealth = 6541.0;
        public double attack = 3.6;
        public double attackSpeed = 0.45;
        public double knockbackResistance = 0.85;
        public double movementSpeed = 0.06;
        public double swimSpeed = 0.15;
    }
}
