/*
 * Holds the Poison Magic tuning values: a shared Toxins section for Poison and Corrosion, then one
 * section per spell plus passive sections such as HearingMagic, Appetite and PoisonDragonForce. As
 * in the paper config, get() returns the instance registered in ConfigRegistry or a single
 * default-valued instance. Chant times are in ticks, while cooldowns are in seconds. Effect levels
 * use 0-based amplifiers, so 0 means level I. Many spells pair a base damage with a mastered
 * damage, and Dragon Force adds a further multiplier for Poison Dragon Slayer spells.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class NightmarePoisonMagicConfig extends ManasConfig {
    @Override
    public String getFileName() {
        return "nightmare/ability/magic/poison";
    }

    /**
     * Retrieve the loaded config instance.
     * Falls back to the default values when the config file isn't loaded yet.
     */
    public static NightmarePoisonMagicConfig get() {
        // When nothing is registered, getConfig yields null, and the line below swaps in the
        // fallback.
        NightmarePoisonMagicConfig config = ConfigRegistry.getConfig(NightmarePoisonMagicConfig.class);
        return config != null ? config : Fallback.INSTANCE;
    }

    /**
     * The holder class is initialized on first use, so the default instance exists only once a
     * lookup has failed, and every caller shares that one object.
     */
    private static final class Fallback {
        private static final NightmarePoisonMagicConfig INSTANCE = new NightmarePoisonMagicConfig();
    }

    public Toxins Toxins = new Toxins();
    public PoisonDragonRoar PoisonDragonRoar = new PoisonDragonRoar();
    public PoisonDragonTwinFang PoisonDragonTwinFang = new PoisonDragonTwinFang();
    public PoisonDragonScale PoisonDragonScale = new PoisonDragonScale();
    public PoisonDragonWing PoisonDragonWing = new PoisonDragonWing();
    public HearingMagic HearingMagic = new HearingMagic();
    public Appetite Appetite = new Appetite();
    public VenomDart VenomDart = new VenomDart();
    public MiasmaCloud MiasmaCloud = new MiasmaCloud();
    public AcidRain AcidRain = new AcidRain();
    public PoisonDragonForce PoisonDragonForce = new PoisonDragonForce();
    public FangStorm FangStorm = new FangStorm();

    public static class Toxins extends ManasSubConfig {
        /**
         * Each application adds 6 seconds of Poison, and the amplifier cap of 3 means stacking
         * stops at Poison IV.
         */
        @Comment("Seconds of Poison added by each stacking application.")
        public int poisonSeconds = 6;
        @Comment("The highest Poison level stacking can reach, starting at 0.")
        public int maxPoisonAmplifier = 3;

        @Comment("Seconds of Corrosion applied by corroding spells.")
        public int corrosionSeconds = 5;
        /**
         * An amplifier of 0 means Corrosion I.
         */
        @Comment("Corrosion level applied by corroding spells, starting at 0.")
        public int corrosionAmplifier = 0;
    }

    public static class PoisonDragonRoar extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 20;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 12000.0;
        @Comment("Cooldown in seconds.")
        public int cooldown = 15;

        @Comment("The length of the breath cone in blocks.")
        public double length = 10.0;
        /**
         * A half-angle of 20 degrees gives a cone 40 degrees wide in total.
         */
        @Comment("The half-angle of the breath cone in degrees.")
        public double coneAngle = 20.0;
        /**
         * Four pulses 8 ticks apart span 24 ticks from the first to the last. Together they deal 4
         * × 36.25 = 145 damage, or 4 × 50.75 = 203 when mastered.
         */
        @Comment("Damage pulses the breath deals.")
        public int pulses = 4;
        @Comment("Ticks between two damage pulses.")
        public int pulseTicks = 8;
        @Comment("The damage of each pulse.")
        public float pulseDamage = 36.25f;
        @Comment("The damage of each pulse when mastered.")
        public float masteredPulseDamage = 50.75f;
        /**
         * Over the 4 pulses, this adds 12 durability damage to each worn piece.
         */
        @Comment("Extra durability damage dealt to every worn armour piece of each target per pulse.")
        public int armorShred = 3;
        @Comment("The push of each pulse.")
        public double knockback = 0.15;
    }

    public static class PoisonDragonTwinFang extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 10;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 1000.0;
        @Comment("Cooldown in seconds.")
        public int cooldown = 5;

        @Comment("The reach of each swipe in blocks.")
        public double reach = 4.0;
        @Comment("The width of each swipe in degrees.")
        public double arcDegrees = 110.0;
        @Comment("Ticks between the first and the second swipe.")
        public int swipeGapTicks = 5;
        /**
         * Both swipes together deal 2 × 50.63 = 101.26 damage, or 135 when mastered.
         */
        @Comment("The damage of each swipe.")
        public float damage = 50.63f;
        @Comment("The damage of each swipe when mastered.")
        public float masteredDamage = 67.5f;
        /**
         * A full run of Scale Venom deals 15 × 6.75 = 101.25 damage, about the same as both base
         * swipes.
         */
        @Comment("Seconds Scale Venom lasts.")
        public int venomSeconds = 15;
        @Comment("Scale Venom damage per second.")
        public float venomDamagePerSecond = 6.75f;
        @Comment("The radius in blocks Scale Venom jumps to when its carrier dies.")
        public double jumpRadius = 5.0;
        @Comment("The push of each swipe.")
        public double knockback = 0.3;
    }

    public static class PoisonDragonScale extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 30;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 16000.0;
        @Comment("Cooldown in seconds.")
        public int cooldown = 25;

        @Comment("The range to the aimed point in blocks.")
        public double aimRange = 32.0;
        @Comment("The radius of the mist in blocks.")
        public double radius = 7.0;
        @Comment("Seconds the mist lasts.")
        public int durationSeconds = 10;
        @Comment("Damage per second to enemies inside the mist.")
        public float damagePerSecond = 10.88f;
        /**
         * The default of 1 gives Weakness II, and any value below 0 turns the effect off.
         */
        @Comment("Weakness level applied to enemies inside the mist, starting at 0. Below 0 disables it.")
        public int weaknessAmplifier = 1;
        @Comment("Slowness level applied to enemies inside the mist, starting at 0. Below 0 disables it.")
        public int slownessAmplifier = 0;
    }

    public static class PoisonDragonWing extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 10;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 1500.0;
        @Comment("Cooldown in seconds.")
        public int cooldown = 8;

        @Comment("The radius of the spinning arcs in blocks.")
        public double radius = 4.0;
        /**
         * Three turns in 20 ticks is one full turn about every 6.7 ticks.
         */
        @Comment("Full turns the arcs make.")
        public int rotations = 3;
        @Comment("Ticks the spin lasts.")
        public int durationTicks = 20;
        @Comment("The damage of each hit.")
        public float damage = 42.19f;
        @Comment("The damage of each hit when mastered.")
        public float masteredDamage = 54.0f;
        /**
         * The cap limits one enemy to 2 × 42.19 = 84.38 damage per cast, or 108 when mastered.
         */
        @Comment("The most hits one enemy can take per cast.")
        public int maxHitsPerTarget = 2;
        @Comment("How far above and below the caster the arcs reach in blocks.")
        public double height = 2.0;
        @Comment("The push of each hit.")
        public double knockback = 0.4;
    }

    public static class HearingMagic extends ManasSubConfig {
        @Comment("Magicule drained per second while listening.")
        public double magiculePerSecond = 20.0;
        @Comment("The radius in blocks hostile intent is heard from.")
        public double radius = 24.0;
        @Comment("Distance in blocks within which an aggressive mob counts as winding up an attack.")
        public double windupRange = 4.0;
        /**
         * A chance of 0.1 dodges one heard melee hit in ten on average.
         */
        @Comment("Chance from 0 to 1 to fully dodge a melee hit from a heard enemy.")
        public double dodgeChance = 0.1;
        @Comment("Seconds of listening between two mastery points.")
        public int masteryIntervalSeconds = 30;
    }

    public static class Appetite extends ManasSubConfig {
        @Comment("Whether a caster who learned Dragon Slayer's Appetite can eat poison to restore magicules.")
        public boolean enabled = true;
        @Comment("Magicules restored by eating a poisonous potato, spider eye or pufferfish, or drinking a Poison potion.")
        public double magiculePerMeal = 2000.0;
        @Comment("Whether the meal also clears the eater's Poison.")
        public boolean curePoison = true;
    }

    public static class VenomDart extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 10;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 600.0;
        @Comment("Cooldown in seconds.")
        public int cooldown = 2;

        @Comment("The damage of the dart.")
        public float damage = 42.19f;
        /**
         * At 3 blocks per tick, the dart reaches its 40-block range in about 13 ticks.
         */
        @Comment("The damage of the dart when mastered.")
        public float masteredDamage = 54.0f;
        @Comment("The range of the dart in blocks.")
        public double range = 40.0;
        @Comment("The flight speed of the dart in blocks per tick.")
        public double speed = 3.0;
    }

    public static class MiasmaCloud extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 30;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 12000.0;
        @Comment("Cooldown in seconds.")
        public int cooldown = 20;

        @Comment("The range to the aimed point in blocks.")
        public double aimRange = 32.0;
        @Comment("The radius of the cloud in blocks.")
        public double radius = 6.0;
        /**
         * A target that stays in the cloud for its whole life takes 10 × 18.13 = 181.3 damage.
         */
        @Comment("Seconds the cloud lasts.")
        public int durationSeconds = 10;
        @Comment("Damage per second to enemies inside the cloud.")
        public float damagePerSecond = 18.13f;
        @Comment("Weakness level applied to enemies inside the cloud, starting at 0. Below 0 disables it.")
        public int weaknessAmplifier = 0;
    }

    public static class AcidRain extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 60;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 52500.0;
        @Comment("Cooldown in seconds.")
        public int cooldown = 60;

        @Comment("The range to the aimed point in blocks.")
        public double aimRange = 40.0;
        @Comment("The radius of the downpour in blocks.")
        public double radius = 12.0;
        /**
         * A full downpour deals 8 × 40 = 320 damage and 8 × 6 = 48 durability damage to each worn
         * piece.
         */
        @Comment("Seconds the downpour lasts.")
        public int durationSeconds = 8;
        @Comment("Damage per second to enemies under the downpour.")
        public float damagePerSecond = 40.0f;
        @Comment("Durability damage dealt to every worn armour piece of each enemy per second.")
        public int armorShredPerSecond = 6;
    }

    public static class PoisonDragonForce extends ManasSubConfig {
        @Comment("Magicules spent to awaken Dragon Force.")
        public double activationCost = 30000.0;
        /**
         * One minute awake costs 30000 + 60 × 250 = 45000 magicules.
         */
        @Comment("Magicules drained per second while Dragon Force is awake.")
        public double magiculePerSecond = 250.0;

        /**
         * For example, a base Roar pulse becomes 36.25 × 1.4 = 50.75, the same as the mastered
         * pulse value.
         */
        @Comment("Damage multiplier for Poison Dragon Slayer spells while Dragon Force is awake.")
        public float damageMultiplier = 1.4f;
        @Comment("Whether every Poison Dragon Slayer hit also applies Scale Venom while Dragon Force is awake.")
        public boolean scaleVenomOnHit = true;
        @Comment("Whether the caster is immune to Poison while Dragon Force is awake.")
        public boolean poisonImmunity = true;

        @Comment("Seconds awake between two mastery points.")
        public int masteryIntervalSeconds = 30;
    }

    public static class FangStorm extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 40;
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 75000.0;
        @Comment("Cooldown in seconds.")
        public int cooldown = 60;

        @Comment("The radius the typhoon spirals out to in blocks.")
        public double radius = 9.0;
        /**
         * A 40-tick typhoon with pulses every 5 ticks gives 40 / 5 = 8 pulse intervals.
         */
        @Comment("Ticks the typhoon lasts.")
        public int durationTicks = 40;
        @Comment("Ticks between two damage pulses.")
        public int pulseTicks = 5;
        /**
         * The cap limits damage per enemy across all pulses, and mastery lifts it to 700 × 1.5 =
         * 1050.
         */
        @Comment("Total damage one enemy can take from the whole cast.")
        public float totalDamage = 700.0f;
        @Comment("Damage multiplier when the spell is mastered.")
        public float masteredDamageMultiplier = 1.5f;
        @Comment("How far above and below the caster the typhoon reaches in blocks.")
        public double height = 3.0;
        /**
         * A boss gets 0.25 / 3 ≈ 0.083 of push per pulse.
         */
        @Comment("The swirling push of each pulse. Bosses take a third.")
        public double knockback = 0.25;
    }
}
