/*
 * Holds the tunable numbers for the Creation skill. It has top-level values for acquiring the
 * skill, for mastery and for Envy gain, plus one nested ManasSubConfig each for Stone Guard, Envy,
 * Double Hammer, Sand Whirl, Rush Rock and Jet Hammer. Callers read it through get(), which
 * returns the registered instance. If the registry has none, get() returns a shared instance
 * holding the field defaults written below.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public class CreationConfig extends ManasConfig {
    @Override
    public String getFileName() {
        return "nightmare/ability/skill/nightmare_unique/creation";
    }

    /**
     * Holder class: the JVM builds INSTANCE only when Fallback is first touched, so the default
     * object exists only after get() has once found no registered config.
     */
    private static final class Fallback {
        private static final CreationConfig INSTANCE = new CreationConfig();
    }

    /**
     * Never returns null. Callers that read before registration see defaults rather than loaded
     * values, and since the fields are public and mutable, a change to the fallback is seen by
     * every later such call.
     */
    public static CreationConfig get() {
        CreationConfig config = ConfigRegistry.getConfig(CreationConfig.class);
        return config != null ? config : Fallback.INSTANCE;
    }

    @Comment("Magicules spent to obtain Creation.")
    public double epAcquirement = 60000.0;
    @Comment("Power multiplier on every Creation technique once the skill is mastered.")
    public double masteredPower = 1.5;
    /**
     * The default of 20 ticks is one second between such stacks at the standard 20 ticks per
     * second.
     */
    @Comment("Ticks between Envy stacks gained from blows that deal no damage.")
    public int envyGainTicks = 20;

    /**
     * Each settings group is a public field built inline, so every new CreationConfig, the
     * fallback included, carries all groups with their defaults.
     */
    public StoneGuardSettings stoneGuard = new StoneGuardSettings();

    public static class StoneGuardSettings extends ManasSubConfig {
        @Comment("Knockback resistance granted, and share of fall damage ignored.")
        public double knockbackResistance = 0.6;
        /**
         * Has no note of its own and shares the one above knockbackResistance, so both default to
         * 0.6.
         */
        public double fallReduction = 0.6;
        @Comment("Extra reach in blocks at normal size, and extra reach per point of size above normal.")
        public double reach = 0.5;
        /**
         * With the defaults, one point of size above normal gives 0.5 + 1.5 = 2.0 extra blocks of
         * reach.
         */
        public double reachPerSize = 1.5;
        @Comment("Melee damage multiplier bonus at normal size, and extra bonus per point of size above normal.")
        public double melee = 0.1;
        /**
         * With the defaults, one point of size above normal gives a melee bonus of 0.1 + 0.5 =
         * 0.6.
         */
        public double meleePerSize = 0.5;
    }

    public EnvySettings envy = new EnvySettings();

    public static class EnvySettings extends ManasSubConfig {
        @Comment("Bonus damage per 100% of EP the target has over the user, and the cap on that bonus.")
        public double bonusPerGap = 0.25;
        /**
         * The default cap of 1.0 is reached at an EP gap of 400%, since 4 × 0.25 = 1.0.
         */
        public double maxBonus = 1.0;
        @Comment("Most Envy stacks, and the power each stack adds to the next Double Hammer.")
        public int maxStacks = 5;
        /**
         * A full set of five stacks adds 5 × 0.15 = 0.75 power to the next Double Hammer.
         */
        public double perStack = 0.15;
        @Comment("Seconds after the last stack was gained before all Envy fades.")
        public int fadeSeconds = 30;
    }

    public HammerSettings hammer = new HammerSettings();

    public static class HammerSettings extends ManasSubConfig {
        @Comment("Magicule cost, cooldown in seconds, and ticks of charge for a full Double Hammer.")
        public double cost = 1500.0;
        public int cooldownSeconds = 8;
        /**
         * The default of 40 ticks is two seconds of charging.
         */
        public int chargeTicks = 40;
        @Comment("First slam: radius in blocks, damage at full charge and upward launch speed.")
        public double slamRadius = 5.0;
        public double slamDamage = 60.0;
        public double launch = 1.1;
        @Comment("Second slam: ticks after the first, cone length in blocks, cone half-angle in degrees and damage at full charge.")
        public int shockDelay = 12;
        public double shockLength = 14.0;
        /**
         * A 40-degree half-angle makes a cone 80 degrees wide.
         */
        public double shockAngle = 40.0;
        public double shockDamage = 90.0;
        /**
         * With the defaults, a minimum charge is 0.35 of full power, for example 0.35 × 60 = 21
         * against the first slam's full damage.
         */
        @Comment("Share of full power a minimum charge deals.")
        public double minCharge = 0.35;
    }

    public SandWhirlSettings sandWhirl = new SandWhirlSettings();

    public static class SandWhirlSettings extends ManasSubConfig {
        @Comment("Magicule cost, cooldown in seconds, ticks of hand signs before it forms, and range in blocks.")
        public double cost = 2500.0;
        public int cooldownSeconds = 20;
        public int castTicks = 20;
        public double range = 24.0;
        @Comment("Pool radius in blocks, seconds it lasts, damage each second to those caught and the final damage to those swallowed.")
        public double radius = 4.0;
        /**
         * Over the default six seconds, the per-second damage adds up to 6 × 15 = 90 before the
         * swallow damage.
         */
        public int seconds = 6;
        public double damagePerSecond = 15.0;
        public double swallowDamage = 80.0;
    }

    public RushRockSettings rushRock = new RushRockSettings();

    public static class RushRockSettings extends ManasSubConfig {
        @Comment("Magicule cost, cooldown in seconds, rocks per cast, damage per rock, ticks they hover before hurling and their speed.")
        public double cost = 1200.0;
        public int cooldownSeconds = 6;
        /**
         * Eight rocks at 25 each come to at most 200 damage per cast, and that total needs every
         * rock to land.
         */
        public int rocks = 8;
        public double damage = 25.0;
        public int hoverTicks = 12;
        public double speed = 2.2;
    }

    public JetHammerSettings jetHammer = new JetHammerSettings();

    public static class JetHammerSettings extends ManasSubConfig {
        /**
         * Unlike the other technique groups, this one has no charge, cast or hover timing field.
         */
        @Comment("Magicule cost, cooldown in seconds, damage, speed, size and knockback of the rocky fist.")
        public double cost = 1800.0;
        public int cooldownSeconds = 5;
        public double damage = 70.0;
        public double speed = 3.5;
        public double size = 2.5;
        public double knockback = 2.5;
    }
}
