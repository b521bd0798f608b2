/*
 * Holds the tunable numbers for a set of combat abilities as one config object. A root class
 * extends ManasConfig and has one public field per ability, and each field points at a nested
 * ManasSubConfig subclass whose public fields carry default values and a @Comment description.
 * getFileName supplies the path the root config reports for itself. No logic runs here beyond
 * field initialization, so every default is in place as soon as the object is constructed. Times
 * are given in seconds for some fields and ticks for others, with the unit named in each
 * annotation, so callers must convert to match.
 */
package com.github.ixrotro.trnightmare.config.ability.battlewill;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

/**
 * The CanBeFinal suppression lets every field stay non-final without an IDE warning. Both the
 * ability groups and the values inside them are plain public mutable fields, so whatever loads or
 * edits the config can overwrite them.
 */
@SuppressWarnings("CanBeFinal") public class NightmareBattlewillConfig extends ManasConfig {
    /**
     * Each field has the same name as its nested class. Java keeps type names and variable names
     * in separate namespaces, so NightmareBattlewillConfig.VortexPunch names the class while an
     * instance's VortexPunch names this field. Every group is created eagerly, so none is null on
     * a fresh instance.
     */
    public VortexPunch VortexPunch = new VortexPunch();
    public BarrageStrike BarrageStrike = new BarrageStrike();
    public OniPyre OniPyre = new OniPyre();
    public AuraArmor AuraArmor = new AuraArmor();
    public PressureTraining PressureTraining = new PressureTraining();
    public SpiralPenetrator SpiralPenetrator = new SpiralPenetrator();
    public BattleMode BattleMode = new BattleMode();
    public AirPalm AirPalm = new AirPalm();
    public MaximumWill MaximumWill = new MaximumWill();
    public GravityHammer GravityHammer = new GravityHammer();
    public NightStrike NightStrike = new NightStrike();
    public CleavingSlash CleavingSlash = new CleavingSlash();
    public Spin Spin = new Spin();
    public KillingArts KillingArts = new KillingArts();

    /**
     * Returns a fixed slash-separated path with no extension, the same for every instance.
     */
    @Override
    public String getFileName() {
        return "nightmare/ability/battlewill/nightmare_battlewill";
    }

    /**
     * Each use has a flat aura cost and cooldown plus two damage multipliers, base and mastered.
     * At the defaults, mastery doubles the multiplier from 2.5 to 5.0.
     */
    public static class VortexPunch extends ManasSubConfig {
        @Comment("EP required to learn Vortex Punch. (unused)") public double epAcquirement = 400000.0;
        @Comment("Aura point cost used while learning Vortex Punch.") public double learningAuraCost = 10000.0;
        @Comment("Aura cost per use.") public double auraCost = 400.0;
        @Comment("Cooldown in seconds after use.") public int cooldownSeconds = 8;
        @Comment("Base damage multiplier.") public double baseDamageMultiplier = 2.5;
        @Comment("Mastered damage multiplier.") public double masteredDamageMultiplier = 5.0;
        @Comment("Reach for target selection.") public double range = 12.0;
    }

    /**
     * The default aura cost per use is zero. Mastery doubles both the hit count (4 to 8) and the
     * multiplier (1.0 to 2.0), so hits times multiplier goes from 4 to 16 at these values.
     */
    public static class BarrageStrike extends ManasSubConfig {
        @Comment("EP required to learn Barrage Strike. (unused)") public double epAcquirement = 400000.0;
        @Comment("Aura point cost used while learning Barrage Strike.") public double learningAuraCost = 10000.0;
        @Comment("Aura cost per use.") public double auraCost = 0.0;
        @Comment("Cooldown in seconds after use.") public int cooldownSeconds = 10;
        @Comment("Number of hits while unmastered.") public int hits = 4;
        @Comment("Number of hits while mastered.") public int hitsMastered = 8;
        @Comment("Base damage multiplier.") public double baseDamageMultiplier = 1.0;
        @Comment("Mastered damage multiplier.") public double masteredDamageMultiplier = 2.0;
        @Comment("Targeting range.") public double range = 12.0;
    }

    /**
     * Charge time and both durations are in ticks, but the cooldown is in seconds. At 20 ticks per
     * second, the 100-tick charge and the unmastered duration are 5 seconds each, and the mastered
     * duration is 10 seconds. pillarDamage and pillarRadius are floats, while the other decimal
     * fields are doubles.
     */
    public static class OniPyre extends ManasSubConfig {
        @Comment("EP required to learn Oni Pyre.") public double epAcquirement = 1500000.0;
        @Comment("Aura point cost used while learning Oni Pyre.") public double learningAuraCost = 15000.0;
        @Comment("Aura cost per pillar.") public double auraCostPerPillar = 300.0;
        @Comment("Charge time in ticks.") public int chargeTimeTicks = 100;
        @Comment("Pillar damage per second.") public float pillarDamage = 150.0f;
        @Comment("Pillar radius.") public float pillarRadius = 2.0f;
        @Comment("Duration in ticks while unmastered.") public int durationTicks = 100;
        @Comment("Duration in ticks while mastered.") public int durationMasteredTicks = 200;
        @Comment("Target search range.") public double range = 15.0;
        @Comment("Cooldown in seconds after release.") public int cooldownSeconds = 30;
    }

    /**
     * At the defaults, maxAuraCounted divided by auraStep is 500000 / 50000 = 10 steps. Ten steps
     * times the per-step bonuses gives 10 attack damage and 40 armor. Keeping maxAuraCounted a
     * multiple of auraStep keeps that step count whole.
     */
    public static class AuraArmor extends ManasSubConfig {
        @Comment("EP required to learn Aura Armor. (unused)") public double epAcquirement = 500000.0;
        @Comment("Aura point cost used while learning Aura Armor.") public double learningAuraCost = 10000.0;
        @Comment("Aura step size used for scaling.") public double auraStep = 50000.0;
        @Comment("Maximum aura value counted for scaling.") public double maxAuraCounted = 500000.0;
        @Comment("Attack damage gained per step.") public double attackBonusPerStep = 1.0;
        @Comment("Armor gained per step.") public double armorBonusPerStep = 4.0;
        @Comment("Cooldown in seconds after toggling.") public int cooldownSeconds = 5;
    }

    /**
     * Both costs are per-second rates: one is paid in aura and the other is a float amount of
     * self-damage. The cooldown is the only field here not expressed per second.
     */
    public static class PressureTraining extends ManasSubConfig {
        @Comment("EP required to learn Pressure Training. (unused)") public double epAcquirement = 750000.0;
        @Comment("Aura point cost used while learning Pressure Training.") public double learningAuraCost = 10000.0;
        @Comment("Aura cost per second.") public double auraCostPerSecond = 1000.0;
        @Comment("Self-damage per second.") public float selfDamagePerSecond = 50.0f;
        @Comment("Cooldown in seconds after release.") public int cooldownSeconds = 8;
    }

    /**
     * Power scale is an integer count capped at maxPowerScale. At the defaults, reaching 10 scales
     * takes 10 x 10 = 100 ticks. The aura cost totals 10 x 25000 = 250000, and the damage
     * multiplier totals 10 x 15 = 150. The 300-second cooldown is five minutes.
     */
    public static class SpiralPenetrator extends ManasSubConfig {
        @Comment("EP required to learn Spiral Penetrator. (unused)") public double epAcquirement = 750000.0;
        @Comment("Aura point cost used while learning Spiral Penetrator.") public double learningAuraCost = 25000.0;
        @Comment("Aura cost per power scale.") public double auraCostPerPowerScale = 25000.0;
        @Comment("Ticks needed to gain one power scale.") public int chargeStepTicks = 10;
        @Comment("Maximum power scale.") public int maxPowerScale = 10;
        @Comment("Damage multiplier per power scale.") public float damageMultiplierPerPowerScale = 15.0f;
        @Comment("Cooldown in seconds after firing.") public int cooldownSeconds = 300;
    }

    /**
     * Aura is charged per second only while locked on, and lockRange is measured in blocks. The
     * same 3-second cooldown is described as following both locking and unlocking.
     */
    public static class BattleMode extends ManasSubConfig {
        @Comment("EP required to learn Battle Mode. (unused)") public double epAcquirement = 750000.0;
        @Comment("Aura point cost used while learning Battle Mode.") public double learningAuraCost = 10000.0;
        @Comment("Aura cost per second while locked on.") public double auraCostPerSecond = 500.0;
        @Comment("Maximum lock range in blocks.") public double lockRange = 128.0;
        @Comment("Cooldown in seconds after locking or unlocking.") public int cooldownSeconds = 3;
    }

    /**
     * width is a half-width, so the hitbox is 4 blocks across at the default of 2. The 3.0
     * multiplier is described as split evenly, which gives 1.5 to wind and 1.5 to gravity.
     */
    public static class AirPalm extends ManasSubConfig {
        @Comment("Aura point cost used while learning Air Palm.") public double learningAuraCost = 10000.0;
        @Comment("Aura cost per use.") public double auraCost = 2500.0;
        @Comment("Cooldown in seconds after use.") public int cooldownSeconds = 8;
        @Comment("Damage multiplier applied to attack damage (split evenly between wind and gravity).") public double damageMultiplier = 3.0;
        @Comment("Range of the shockwave in blocks.") public double range = 16.0;
        @Comment("Half-width of the shockwave hitbox in blocks.") public double width = 2.0;
    }

    /**
     * Holding costs 12000 aura per second at the default. Once mastered, it also costs 5000 MP per
     * second. The mastered release multiplier doubles the base one, from 5 to 10.
     */
    public static class MaximumWill extends ManasSubConfig {
        @Comment("Aura point cost used while learning Maximum Will.") public double learningAuraCost = 15000.0;
        @Comment("Aura cost per second while holding.") public double auraCostPerSecond = 12000.0;
        @Comment("Damage multiplier on counter-attack release.") public double damageMultiplier = 5.0;
        @Comment("Mastered damage multiplier on counter-attack release.") public double masteredDamageMultiplier = 10.0;
        @Comment("MP cost per second while holding and mastered.") public double masteredMpCostPerSecond = 5000.0;
        @Comment("Cooldown in seconds after releasing Maximum Will.") public int cooldownSeconds = 10;
    }

    /**
     * Unlike most groups here, damage is a flat value rather than a multiplier: 100 base and 250
     * mastered. knockupStrength is a velocity, not a distance.
     */
    public static class GravityHammer extends ManasSubConfig {
        @Comment("Aura cost while learning.") public double learningAuraCost = 10000.0;
        @Comment("Aura cost per use.") public double auraCost = 2550.0;
        @Comment("Cooldown in seconds.") public int cooldownSeconds = 10;
        @Comment("Base gravity damage dealt.") public double baseDamage = 100.0;
        @Comment("Mastered gravity damage dealt.") public double masteredDamage = 250.0;
        @Comment("Radius in blocks to affect.") public double radius = 10.0;
        @Comment("Upward knockup velocity.") public double knockupStrength = 1.5;
    }

    /**
     * auraCost is charged per stage. A use that goes through both the strike and the detonation
     * therefore costs 2 x 12500 = 25000 at the default. The detonation multiplier of 10 is five
     * times the first strike's 2.
     */
    public static class NightStrike extends ManasSubConfig {
        @Comment("Aura cost while learning.") public double learningAuraCost = 10000.0;
        @Comment("Aura cost per activation (each stage).") public double auraCost = 12500.0;
        @Comment("Cooldown in seconds after detonation.") public int cooldownSeconds = 15;
        @Comment("First strike damage multiplier.") public double strikeMultiplier = 2.0;
        @Comment("Blood Mist detonation damage multiplier.") public double detonationMultiplier = 10.0;
        @Comment("Targeting range in blocks.") public double range = 16.0;
    }

    /**
     * At 1.6 blocks per tick, the slash covers its 32-block range in 20 ticks, or one second.
     * width and height give its cross-section in blocks.
     */
    public static class CleavingSlash extends ManasSubConfig {
        @Comment("Aura cost while learning.") public double learningAuraCost = 10000.0;
        @Comment("Aura cost per use.") public double auraCost = 32000.0;
        @Comment("The Attack Damage multiplier of the slash.") public double damageMultiplier = 3.0;
        @Comment("The speed of the slash (blocks per tick).") public double speed = 1.6;
        @Comment("The range of the slash in blocks.") public double range = 32.0;
        @Comment("The width of the slash in blocks.") public double width = 5.0;
        @Comment("The height of the slash in blocks.") public double height = 2.0;
        @Comment("Cooldown in seconds.") public int cooldownSeconds = 6;
    }

    /**
     * Ratio settings are split by mastery. Unmastered, aura is paid per press to arm one
     * projectile, and a cooldown starts after that projectile lands. Mastered, aura is paid per
     * stun, with a separate internal cooldown between stuns. Stun lengths are in ticks: 20 (one
     * second) on normal targets and 10 on bosses. Both cooldowns are in seconds.
     */
    public static class Spin extends ManasSubConfig {
        @Comment("Aura cost while learning.") public double learningAuraCost = 10000.0;
        @Comment("Mastery points needed to master Spin.") public int maxMastery = 1000;
        @Comment("Critical Ratio: damage multiplier for physical projectiles (arrows, tridents, thrown items, Tusk nails) while Spin is in a slot.") public double criticalRatioMultiplier = 1.5;
        @Comment("Ratio (unmastered): Aura cost per press to arm the next projectile.") public double ratioAuraCost = 500.0;
        @Comment("Ratio (unmastered): cooldown in seconds after the armed projectile lands.") public int ratioCooldownSeconds = 5;
        @Comment("Ratio (mastered): Aura cost each time a landed projectile stuns.") public double masteredProcAuraCost = 200.0;
        @Comment("Ratio (mastered): internal cooldown in seconds between stuns.") public int masteredProcCooldownSeconds = 4;
        @Comment("Ratio: Paralysis duration in ticks on normal targets.") public int stunTicks = 20;
        @Comment("Ratio: Paralysis duration in ticks on bosses.") public int bossStunTicks = 10;
    }

    /**
     * Two techniques share this group, told apart by the burningBullet and draconicBurst name
     * prefixes. Burning Bullet costs both magicules and aura, 17500 each, and its damage field is
     * a float set from the integer literal 125. At the defaults, 8 punches spaced 2 ticks apart
     * span 7 x 2 = 14 ticks from first to last, or 46 ticks for the 24 mastered punches. Each
     * bullet at 1.8 blocks per tick needs about 18 ticks to cover 32 blocks.
     */
    public static class KillingArts extends ManasSubConfig {
        @Comment("The amount of punches of Burning Bullet.") public int burningBulletPunches = 8;
        @Comment("The amount of punches of Burning Bullet when mastered.") public int burningBulletPunchesMastered = 24;
        @Comment("The Fire Damage of each bullet of Burning Bullet.") public float burningBulletDamage = 125;
        @Comment("The Magicule Cost of Burning Bullet.") public double burningBulletMagiculeCost = 17500;
        @Comment("The Aura Cost of Burning Bullet.") public double burningBulletAuraCost = 17500;
        @Comment("Ticks between each punch of Burning Bullet.") public int burningBulletInterval = 2;
        @Comment("The speed of Burning Bullet's bullets (blocks per tick).") public double burningBulletSpeed = 1.8;
        @Comment("The range of Burning Bullet (in blocks).") public double burningBulletRange = 32.0;
        @Comment("The Cooldown of Burning Bullet (in seconds).") public int burningBulletCooldown = 4;

        /**
         * Draconic Burst multiplies attack damage, 5 base and 8 mastered. Its 12-tick charge is
         * 0.6 seconds. Reach (4.5) and radius (6.0) are separate distances in blocks.
         */
        @Comment("The Attack Damage multiplier of Draconic Burst.") public double draconicBurstMultiplier = 5.0;
        @Comment("The Attack Damage multiplier of Draconic Burst when mastered.") public double draconicBurstMultiplierMastered = 8.0;
        @Comment("The Aura Cost of Draconic Burst.") public double draconicBurstAuraCost = 20000;
        @Comment("Ticks Draconic Burst charges before the punch lands.") public int draconicBurstChargeTicks = 12;
        @Comment("The radius of Draconic Burst (in blocks).") public double draconicBurstRadius = 6.0;
        @Comment("The reach of Draconic Burst (in blocks).") public double draconicBurstReach = 4.5;
        @Comment("The knockback of Draconic Burst.") public double draconicBurstKnockback = 2.5;
        @Comment("The Cooldown of Draconic Burst (in seconds).") public int draconicBurstCooldown = 8;
    }
}
