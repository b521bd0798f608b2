/*
 * Holds the tunable numbers for the light-magic spells as one config object, with shared General
 * settings and one nested sub-config per spell. get() looks up the instance registered in
 * ConfigRegistry and returns it, or a default instance when none is registered, so it never
 * returns null. The nested classes only hold public fields whose starting values are the defaults,
 * and whose @Comment text comes from ManasCore's config annotation API.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class NightmareLuminMagicConfig extends ManasConfig {
    /**
     * Storage name handed to ManasConfig, with slashes that read as nested folders. Changing it
     * points the config at a different name, so values saved under the old one would no longer be
     * found.
     */
    public String getFileName() {
        return "nightmare/ability/magic/light";
    }

    /**
     * Any caller, including one that runs before the config is registered, gets a usable object.
     * On the fallback path every field keeps the defaults written below, and changes to that
     * object stay in that one instance.
     */
    public static NightmareLuminMagicConfig get() {
        NightmareLuminMagicConfig config = ConfigRegistry.getConfig(NightmareLuminMagicConfig.class);
        return config != null ? config : NightmareLuminMagicConfig.Fallback.INSTANCE;
    }

    /**
     * Holder idiom: INSTANCE is built only when Fallback is first touched, which is the first time
     * get() finds no registered config. JVM class initialisation makes sure it is created once,
     * even with concurrent callers.
     */
    private static final class Fallback {
        private static final NightmareLuminMagicConfig INSTANCE = new NightmareLuminMagicConfig();
    }

    /**
     * Each field shares its name with its nested type. Java resolves "new General()" to the type,
     * so these initialisers still compile.
     */
    public General General = new General();
    public Flash Flash = new Flash();
    public PhotonBarrage PhotonBarrage = new PhotonBarrage();
    public LightspeedStep LightspeedStep = new LightspeedStep();
    public RefractionVeil RefractionVeil = new RefractionVeil();
    public RadiantSpear RadiantSpear = new RadiantSpear();
    public LightSword LightSword = new LightSword();
    public JewelRain JewelRain = new JewelRain();
    public Daybreak Daybreak = new Daybreak();

    public static class General extends ManasSubConfig {
        /**
         * Worked example: a mastered Photon Barrage bolt at 16.88 damage would deal 16.88 × 1.5 =
         * 25.32.
         */
        @Comment("Damage multiplier for every Light Magic spell once that spell is mastered.")
        public float masteredDamageMultiplier = 1.5F;
    }

    public static class Flash extends ManasSubConfig {
        @Comment("Cast time in ticks. 0 casts instantly.")
        public int castTicks = 0;
        @Comment("Magicule cost.")
        public double magiculeCost = 600;
        /**
         * Cooldowns here are in seconds while durations are in ticks. At Minecraft's 20 ticks per
         * second, 10 seconds is 200 ticks.
         */
        @Comment("Cooldown in seconds.")
        public int cooldown = 10;
        @Comment("Radius of the flash in blocks.")
        public double radius = 8;
        @Comment("Blindness duration on enemies, in ticks.")
        public int blindTicks = 80;
        @Comment("How long flashed mobs cannot target the caster, in ticks.")
        public int targetLockTicks = 60;
        @Comment("How long the white screen flash lasts for flashed players, in ticks.")
        public int screenFlashTicks = 14;
    }

    public static class PhotonBarrage extends ManasSubConfig {
        @Comment("Magicule cost of each bolt.")
        public double magiculePerBolt = 150;
        @Comment("Cooldown in seconds, applied when the key is released.")
        public int cooldown = 3;
        /**
         * At 20 ticks per second, an interval of 5 gives 4 bolts a second. That costs 4 × 150 =
         * 600 magicules and deals up to 4 × 16.88 = 67.52 damage per second held. An interval of 1
         * would fire every tick.
         */
        @Comment("Ticks between bolts while the key is held.")
        public int fireInterval = 5;
        @Comment("Light damage of each bolt.")
        public float damage = 16.88F;
        @Comment("Bolt speed in blocks per tick.")
        public double speed = 3.0D;
        /**
         * At speed 3 a bolt covers its 32-block range in about 10.7 ticks.
         */
        @Comment("Bolt range in blocks.")
        public double range = 32.0D;
        @Comment("Random spread of each bolt, in degrees.")
        public double spread = 3.0D;
    }

    public static class LightspeedStep extends ManasSubConfig {
        @Comment("Cast time in ticks. 0 casts instantly.")
        public int castTicks = 0;
        @Comment("Magicule cost.")
        public double magiculeCost = 8000;
        @Comment("Cooldown in seconds.")
        public int cooldown = 6;
        /**
         * With pathRadius 1.5, enemies within a cylinder about 3 blocks wide and up to 24 blocks
         * long can be struck.
         */
        @Comment("Maximum teleport distance in blocks.")
        public double distance = 24;
        @Comment("Light damage to every enemy along the path.")
        public float damage = 54.38F;
        @Comment("How close to the path an enemy must be to be struck, in blocks.")
        public double pathRadius = 1.5;
        @Comment("How long the caster takes no fall damage after the step, in ticks.")
        public int noFallTicks = 40;
    }

    public static class RefractionVeil extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 20;
        @Comment("Magicule cost.")
        public double magiculeCost = 12000;
        @Comment("Cooldown in seconds.")
        public int cooldown = 40;
        @Comment("How long the veil lasts, in ticks.")
        public int durationTicks = 300;
        /**
         * Worked example: a 50-damage hit out of the veil becomes 50 × 1.6 = 80.
         */
        @Comment("Damage multiplier of the first melee or spell hit out of the veil. The hit ends the veil.")
        public float ambushMultiplier = 1.6F;
        @Comment("Radius in which mobs targeting the caster drop their target, in blocks.")
        public double dropTargetRadius = 48;
        @Comment("Whether the caster's armour and held items are hidden from other players too, not just their body.")
        public boolean hideEquipment = true;
    }

    public static class RadiantSpear extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 10;
        @Comment("Magicule cost.")
        public double magiculeCost = 10000;
        @Comment("Cooldown in seconds.")
        public int cooldown = 8;
        @Comment("Spear speed in blocks per tick.")
        public double speed = 2.2D;
        /**
         * At 2.2 blocks per tick, the spear needs about 18 ticks to reach 40 blocks.
         */
        @Comment("Spear range in blocks.")
        public double range = 40.0D;
        @Comment("Light damage to the first enemy the spear impales.")
        public float pierceDamage = 90.63F;
        @Comment("Light damage of the burst to every other enemy in range.")
        public float burstDamage = 72.5F;
        @Comment("Radius of the burst in blocks. The burst never breaks blocks.")
        public double burstRadius = 3.5;
        @Comment("Knockback of the burst. Entities tagged no_forced_move are never moved.")
        public double burstKnockback = 0.6;
    }

    public static class LightSword extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 20;
        @Comment("Magicule cost.")
        public double magiculeCost = 12000;
        @Comment("Cooldown in seconds, starting when the blade fades.")
        public int cooldown = 20;
        @Comment("How long the blade lasts, in ticks.")
        public int durationTicks = 400;
        @Comment("Extra melee reach in blocks while the blade is up.")
        public double extraReach = 1.5;
        /**
         * Both fractions scale the melee hit itself. A 20-damage hit adds 20 × 0.25 = 5 light
         * damage, and its sweep deals 20 × 0.5 = 10 to each enemy inside.
         */
        @Comment("Extra light damage on each melee hit, as a fraction of the hit.")
        public float lightFraction = 0.25F;
        @Comment("Length of the light sweep sent ahead by each hit, in blocks.")
        public double sweepLength = 4.0;
        /**
         * Because this is a half-width, the sweep is about 3.2 blocks across and 4 blocks long.
         */
        @Comment("Half-width of the light sweep, in blocks.")
        public double sweepWidth = 1.6;
        @Comment("Light damage of the sweep to each enemy in it, as a fraction of the hit.")
        public float sweepFraction = 0.5F;
    }

    public static class JewelRain extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 50;
        @Comment("Magicule cost.")
        public double magiculeCost = 52500;
        @Comment("Cooldown in seconds.")
        public int cooldown = 60;
        @Comment("How far away the rain can be aimed, in blocks.")
        public double aimRange = 40.0D;
        @Comment("Radius of the rain in blocks.")
        public double radius = 12;
        @Comment("How long the rain lasts, in ticks.")
        public int durationTicks = 100;
        /**
         * With the defaults, 100 / 5 = 20 waves fit in one rain, which equals maxHitsPerTarget.
         * The cap therefore only lowers damage if the interval is shortened or the duration
         * lengthened. At most one target takes 20 × 24 = 480.
         */
        @Comment("Ticks between damage waves. Every enemy inside is struck once per wave.")
        public int hitInterval = 5;
        @Comment("Light damage of each wave.")
        public float damage = 24;
        @Comment("The most hits a single enemy can take from one rain.")
        public int maxHitsPerTarget = 20;
    }

    public static class Daybreak extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 60;
        @Comment("Magicule cost.")
        public double magiculeCost = 70000;
        @Comment("Cooldown in seconds.")
        public int cooldown = 120;
        @Comment("How far away the noon can be aimed, in blocks.")
        public double aimRange = 40.0D;
        @Comment("Radius of the noon in blocks.")
        public double radius = 16;
        @Comment("How long the noon lasts, in ticks.")
        public int durationTicks = 300;
        /**
         * Over the default 300 ticks (15 seconds), an enemy inside takes 16 × 15 = 240. Undead,
         * daemons and majin take 240 × 2.5 = 600.
         */
        @Comment("Light damage per second to enemies inside.")
        public float damagePerSecond = 16;
        @Comment("Damage multiplier against undead, daemons and majin.")
        public float darkMultiplier = 2.5F;
        @Comment("Seconds undead, daemons and majin are set burning each pulse.")
        public int burnSeconds = 3;
        @Comment("Regeneration amplifier for allies inside. 1 is Regeneration II.")
        public int regenerationAmplifier = 1;
    }
}
