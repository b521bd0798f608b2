// Stand-in for Tensura's ExtraSkillConfig: config values with their defaults.
package io.github.manasmods.tensura.config.ability.skill;

import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class ExtraSkillConfig extends ManasConfig {
    public SpatialManipulation SpatialManipulation = new SpatialManipulation();
    public ThoughtAcceleration ThoughtAcceleration = new ThoughtAcceleration();
    public DemonLordHaki DemonLordHaki = new DemonLordHaki();
    public BodyDouble BodyDouble = new BodyDouble();
    public Haki Haki = new Haki();
    public FlameManipulation FlameManipulation = new FlameManipulation();
    public InfiniteRegeneration InfiniteRegeneration = new InfiniteRegeneration();
    public MagicAura MagicAura = new MagicAura();
    public MagicElementalTransform MagicElementalTransform = new MagicElementalTransform();
    public MagicJamming MagicJamming = new MagicJamming();
    public SoundManipulation SoundManipulation = new SoundManipulation();
    public LawManipulation LawManipulation = new LawManipulation();
    public SacredHaki SacredHaki = new SacredHaki();
    public UltraInstinct UltraInstinct = new UltraInstinct();

    @Override public String getFileName() { return "tensura/ability/skill/extraskillconfig"; }

    public static class SpatialManipulation extends ManasSubConfig {
        public double magiculeCostFieldDamage = 1.0;
        public double faultFieldSpeed = 1.0;
        public double warpShotDomination = 1.0;
        public double resistDegradationAcquirement = 1.0;
        public double magiculeCostRay = 1.0;
        public double magiculeCostStorm = 1.0;
        public double magiculeCostField = 1.0;
        public double magiculeCostWarpShot = 1.0;
        public double rayRange = 1.0;
        public double rayDamage = 1.0;
        public double rayDamageMastered = 1.0;
        public int rayDuration = 20;
        public int rayCooldown = 20;
        public int rayCooldownMastered = 20;
        public double stormRange = 1.0;
        public int stormCooldown = 20;
        public int stormCooldownMastered = 20;
        public int stormAmount = 20;
        public int stormAmountMastered = 20;
        public double stormDamage = 1.0;
        public double stormDamageMastered = 1.0;
    }

    public static class ThoughtAcceleration extends ManasSubConfig {
        public double chantSpeed = 1.0;
        public double dodgeInvulnerability = 1.0;
        public double movementSpeed = 1.0;
        public double movementSpeedMastered = 1.0;
        public double attackSpeed = 1.0;
        public double attackSpeedMastered = 1.0;
    }

    public static class DemonLordHaki extends ManasSubConfig {
        public double magiculeCost = 1.0;
        public double magiculeCostCoat = 1.0;
        public int coatDuration = 20;
    }

    public static class BodyDouble extends ManasSubConfig {
        public double cloneEP = 1.0;
    }

    public static class Haki extends ManasSubConfig {
        public int cooldown = 20;
        public int cooldownMastered = 20;
        public int fearDuration = 20;
        public double hakiRadius = 1.0;
        public double speedMultiplier = 1.0;
    }

    public static class FlameManipulation extends ManasSubConfig {
        public double dominationBoost = 1.0;
        public double manipulationBoost = 1.0;
        public double resistDegradationAcquirement = 1.0;
    }

    public static class InfiniteRegeneration extends ManasSubConfig {
        public double magiculeCost = 1.0;
        public double magiculeCostMastered = 1.0;
        public double shpMagiculeCost = 1.0;
        public double shpMagiculeCostMastered = 1.0;
    }

    public static class MagicAura extends ManasSubConfig {
        public float auraMultiplier = 1.0F;
    }

    public static class MagicElementalTransform extends ManasSubConfig {
        public int cooldown = 20;
        public double magiculeCost = 1.0;
        public double transformBoost = 1.0;
        public int transformationDuration = 20;
        public int transformationDurationMastered = 20;
    }

    public static class MagicJamming extends ManasSubConfig {
        public double inputDamageMitigation = 1.0;
        public double inputDamageMitigationMastered = 1.0;
    }

    public static class SoundManipulation extends ManasSubConfig {
        public double dominationBoost = 1.0;
        public double manipulationBoost = 1.0;
    }

    public static class LawManipulation extends ManasSubConfig {
        public double cleanseRange = 1.0;
    }

    public static class SacredHaki extends ManasSubConfig {
        public double epDifferenceMultiplier = 1.0;
        public float healHP = 1.0F;
    }

    public static class UltraInstinct extends ManasSubConfig {
        public double meleeDodge = 1.0;
        public double projectileDodge = 1.0;
    }
}
