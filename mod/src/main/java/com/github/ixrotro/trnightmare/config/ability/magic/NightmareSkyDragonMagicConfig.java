/*
 * Holds the tunable numbers and switches for Sky Dragon Slayer magic as one ManasCore config
 * object, with one nested sub-config per spell plus a shared General group. Callers read values
 * through get(), which returns the instance registered with ConfigRegistry or, when none is
 * registered, a lazily built default instance carrying the field initialisers below. Each group is
 * a public field filled at construction, so a read such as get().Roar.pulseDamage never meets a
 * null group.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

/**
 * Tunables for Sky Dragon Slayer magic, grouped per spell.
 */
public class NightmareSkyDragonMagicConfig extends ManasConfig {
    /**
     * Changing the returned name changes which config file this class is tied to under
     * ConfigRegistry.
     */
    @Override
    public String getFileName() {
        return "nightmare/ability/magic/sky_dragon";
    }

    /**
     * Never returns null: a missing registration falls through to the Fallback instance, so call
     * sites can chain straight into a group. The Fallback object is separate from any registered
     * one, so values edited in a loaded config do not reach it.
     */
    public static NightmareSkyDragonMagicConfig get() {
        NightmareSkyDragonMagicConfig config = ConfigRegistry.getConfig(NightmareSkyDragonMagicConfig.class);
        return config != null ? config : Fallback.INSTANCE;
    }

    /**
     * Default values used when no registered config is available.
     */
    private static final class Fallback {
        /**
         * Built only on first access to Fallback, which happens only on the null branch of get();
         * JVM class initialisation makes it a single shared instance with plain defaults.
         */
        private static final NightmareSkyDragonMagicConfig INSTANCE = new NightmareSkyDragonMagicConfig();
    }

    /**
     * Each field has the same name as its nested type; in expression position inside this class
     * the simple name resolves to the field, so reaching a nested class statically there needs the
     * qualified name.
     */
    public General General = new General();
    public Roar Roar = new Roar();
    public Claw Claw = new Claw();
    public WingAttack WingAttack = new WingAttack();
    public CrushingFang CrushingFang = new CrushingFang();
    public Troia Troia = new Troia();
    public Enchant Enchant = new Enchant();
    public DragonForce DragonForce = new DragonForce();
    public SkyDrill SkyDrill = new SkyDrill();
    public MilkyWay MilkyWay = new MilkyWay();
    public Appetite Appetite = new Appetite();

    /**
     * Magic wide values, not tied to one spell.
     */
    public static class General extends ManasSubConfig {
        /**
         * Applied as a plain factor, the default 1.5 turns a 100 damage hit into 150.
         */
        @Comment("Damage multiplier for every Sky Dragon Slayer spell once that spell is mastered.")
        public float masteredDamageMultiplier = 1.5F;
        /**
         * With the default 16.0, an ally must be within 16 blocks of the caster to be picked.
         */
        @Comment("The range at which Troia and the enchantments pick an ally, in blocks.")
        public double supportRange = 16.0D;
    }

    /**
     * castTicks counts game ticks while cooldown counts seconds; at 20 ticks per second the
     * 10-tick chant is half a second and the 10-second cooldown is 200 ticks.
     */
    public static class Roar extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 10;

        @Comment("Magicule cost to cast.")
        public double magiculeCost = 12000.0D;

        @Comment("Cooldown in seconds.")
        public int cooldown = 10;

        /**
         * Dividing durationTicks by pulseTicks, the defaults fit four 5-tick pulse intervals into
         * the 20-tick breath.
         */
        @Comment("Ticks the tornado breath lasts.")
        public int durationTicks = 20;

        @Comment("Ticks between two damage pulses.")
        public int pulseTicks = 5;

        @Comment("The length of the breath cone in blocks.")
        public double length = 12.0D;

        /**
         * A full angle of 35 degrees leaves 17.5 degrees on each side of the aim line.
         */
        @Comment("The full opening angle of the breath cone in degrees.")
        public double coneDegrees = 35.0D;

        @Comment("Total damage of each pulse.")
        public float pulseDamage = 55.0F;

        @Comment("The push of each pulse.")
        public double knockback = 0.6D;

        @Comment("Whether enemy spell projectiles inside the cone are blown away.")
        public boolean deleteSpells = true;

        @Comment("Whether enemy physical projectiles inside the cone are turned back.")
        public boolean deflectProjectiles = true;
    }

    /**
     * The kick hits one target within reach, while the gust pushes others within gustRadius of the
     * caster.
     */
    public static class Claw extends ManasSubConfig {
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 1200.0D;

        @Comment("Cooldown in seconds.")
        public int cooldown = 3;

        @Comment("The reach of the kick in blocks.")
        public double reach = 4.5D;

        @Comment("Total damage of the kick.")
        public float damage = 100.0F;

        @Comment("The push of the kick on the target.")
        public double knockback = 0.6D;

        @Comment("The radius of the gust around the caster in blocks.")
        public double gustRadius = 4.0D;

        @Comment("The push of the gust on every other enemy.")
        public double gustKnockback = 0.8D;
    }

    public static class WingAttack extends ManasSubConfig {
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 1400.0D;

        @Comment("Cooldown in seconds.")
        public int cooldown = 4;

        @Comment("The reach of the wind blades in blocks.")
        public double reach = 6.0D;

        /**
         * Sweeping 160 degrees in 6 ticks moves a blade about 26.7 degrees per tick.
         */
        @Comment("The width of the sweep in degrees.")
        public double arcDegrees = 160.0D;

        @Comment("Ticks each blade takes to sweep the arc.")
        public int sweepTicks = 6;

        @Comment("Total damage of each blade.")
        public float bladeDamage = 75.0F;

        @Comment("The pull toward the centre of the arc.")
        public double pull = 0.4D;
    }

    public static class CrushingFang extends ManasSubConfig {
        @Comment("Magicule cost to cast.")
        public double magiculeCost = 15000.0D;

        @Comment("Cooldown in seconds.")
        public int cooldown = 8;

        @Comment("The reach at which the slash picks its target, in blocks.")
        public double reach = 4.5D;

        /**
         * A 120 degree arc spans 60 degrees on each side of the facing direction; reach (4.5)
         * selects the target while arcRadius (4.0) bounds the area.
         */
        @Comment("The radius of the frontal arc in blocks.")
        public double arcRadius = 4.0D;

        @Comment("The width of the frontal arc in degrees.")
        public double arcDegrees = 120.0D;

        @Comment("Total damage of the slash.")
        public float damage = 230.0F;

        @Comment("Barrier bypass level of the slash.")
        public float barrierBypass = 3.0F;

        @Comment("The push of the slash.")
        public double knockback = 0.5D;
    }

    public static class Troia extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 10;

        @Comment("Magicule cost to cast.")
        public double magiculeCost = 10000.0D;

        @Comment("Cooldown in seconds.")
        public int cooldown = 12;

        /**
         * With a 100 maximum-health target, a full-strength cast restores 30.
         */
        @Comment("Share of the target's maximum health restored. 0.3 is 30%.")
        public float healFraction = 0.3F;

        @Comment("Seconds a cast keeps counting toward the target's diminishing returns.")
        public int toleranceSeconds = 60;

        /**
         * If each earlier cast inside the 60-second window subtracts 0.25, successive casts run at
         * 1.0, 0.75, 0.5, then hold at the 0.25 floor, healing 30, 22.5, 15 and 7.5 on a 100
         * health target.
         */
        @Comment("Effectiveness lost by every earlier cast on the same target. 0.25 is 25%.")
        public float tolerancePerCast = 0.25F;

        @Comment("The lowest effectiveness the diminishing returns can reach. 0.25 is 25%.")
        public float minimumEffectiveness = 0.25F;

        @Comment("Whether Troia clears Slowness, Poison, Weakness and Paralysis.")
        public boolean cleanse = true;
    }

    public static class Enchant extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 10;

        @Comment("Magicule cost to cast.")
        public double magiculeCost = 9000.0D;

        @Comment("Cooldown of each mode in seconds.")
        public int cooldown = 10;

        @Comment("Seconds each enchantment lasts.")
        public int durationSeconds = 30;

        @Comment("Movement speed bonus of Vernier. 0.3 is +30%.")
        public double vernierSpeed = 0.3D;

        @Comment("Damage dealt bonus of Arms. 0.3 is +30%.")
        public float armsDamage = 0.3F;

        @Comment("Damage taken reduction of Armor. 0.3 is -30%.")
        public float armorReduction = 0.3F;

        /**
         * At the default 0.75 the reduction stops at 75%, so at least a quarter of incoming damage
         * still lands.
         */
        @Comment("The highest damage taken reduction Armor can reach after every bonus. 0.9 is -90%.")
        public float armorCap = 0.75F;
    }

    public static class DragonForce extends ManasSubConfig {
        /**
         * Activation is a one-off charge; afterwards the drain is per second, so 30 seconds awake
         * costs 7500 more and, at the default interval, earns one mastery point.
         */
        @Comment("Magicules spent to awaken Dragon Force.")
        public double activationCost = 30000.0D;

        @Comment("Magicules drained per second while Dragon Force is awake.")
        public double magiculePerSecond = 250.0D;

        @Comment("Damage multiplier for Sky Dragon Slayer spells while Dragon Force is awake.")
        public float damageMultiplier = 1.4F;

        /**
         * As a plain factor, 1.5 lifts Armor's 0.3 reduction to 0.45, still under the 0.75 cap.
         */
        @Comment("Strength multiplier for Troia and the enchantments while Dragon Force is awake.")
        public float supportMultiplier = 1.5F;

        @Comment("Whether the caster falls slowly while Dragon Force is awake.")
        public boolean slowFalling = true;

        @Comment("Seconds awake between two mastery points.")
        public int masteryIntervalSeconds = 30;
    }

    /**
     * Range limits where the cyclone can be placed; radius is measured from the cyclone itself.
     */
    public static class SkyDrill extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 40;

        @Comment("Magicule cost to cast.")
        public double magiculeCost = 78000.0D;

        @Comment("Cooldown in seconds.")
        public int cooldown = 60;

        @Comment("The range at which the drill can be aimed, in blocks.")
        public double range = 32.0D;

        @Comment("The radius of the cyclone in blocks.")
        public double radius = 10.0D;

        @Comment("Ticks the cyclone lasts.")
        public int durationTicks = 40;

        @Comment("Ticks between two damage pulses.")
        public int pulseTicks = 5;

        /**
         * Spread evenly over the eight 5-tick pulses of a 40-tick cyclone, 750 works out to 93.75
         * per pulse.
         */
        @Comment("Total damage to each enemy across the whole cyclone.")
        public float totalDamage = 750.0F;

        @Comment("How high lifted enemies are carried, in blocks.")
        public double liftHeight = 7.0D;

        /**
         * 60 ticks is three seconds of fall protection after the drop.
         */
        @Comment("Ticks after the drop during which lifted enemies take no fall damage.")
        public int noFallTicks = 60;
    }

    public static class MilkyWay extends ManasSubConfig {
        @Comment("Charge time in ticks. Releasing early cancels the spell.")
        public int castTicks = 60;

        @Comment("Magicule cost, spent when the charge begins.")
        public double magiculeCost = 80000.0D;

        @Comment("Cooldown in seconds.")
        public int cooldown = 60;

        @Comment("The length of the beam in blocks. It stops at walls.")
        public double range = 40.0D;

        @Comment("Extra reach around the beam that counts as a hit, in blocks.")
        public double hitRadius = 1.5D;

        /**
         * Against a dragon the default 2.0 multiplier doubles 900 to 1800.
         */
        @Comment("Total damage to every enemy on the beam.")
        public float damage = 900.0F;

        @Comment("Damage multiplier against dragons.")
        public float dragonMultiplier = 2.0F;

        /**
         * 20 ticks keeps the beam visible for one second.
         */
        @Comment("Ticks the beam stays visible.")
        public int beamTicks = 20;
    }

    public static class Appetite extends ManasSubConfig {
        @Comment("Whether a caster who knows Sky Dragon's Appetite feeds on the air.")
        public boolean enabled = true;

        /**
         * Adding the 0.5 airborne bonus to 250 gives 375 magicules per second while off the
         * ground.
         */
        @Comment("Magicules restored per second high in the sky or under rain with an open sky.")
        public double magiculePerSecond = 250.0D;

        @Comment("The height above which the air feeds the caster.")
        public double minimumY = 150.0D;

        @Comment("Extra share restored while airborne. 0.5 is +50%.")
        public double airborneBonus = 0.5D;

        @Comment("Whether a caster who knows Sky Dragon's Appetite takes no wind damage, including the wind share of split magic.")
        public boolean windImmunity = true;
    }
}
