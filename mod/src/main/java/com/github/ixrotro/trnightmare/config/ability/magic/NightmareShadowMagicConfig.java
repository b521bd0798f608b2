/*
 * Holds the tunable numbers for the shadow spells as public fields, grouped into one nested
 * sub-config per spell, each with a default value and an @Comment describing it. Callers read
 * values through get(), which returns the instance held by ConfigRegistry. When the registry
 * yields null, get() returns a shared default-built instance instead, so callers always receive a
 * non-null config. Some fields count game ticks and others count seconds, so read each value in
 * the unit its comment names.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

/**
 * Configurable stats for the Nightmare Shadow Magics. Every value has a
 * default.
 */
public class NightmareShadowMagicConfig extends ManasConfig {
    @Override
    public String getFileName() {
        return "nightmare/ability/magic/shadow";
    }

    public static NightmareShadowMagicConfig get() {
        NightmareShadowMagicConfig config = ConfigRegistry.getConfig(NightmareShadowMagicConfig.class);
        // A null from the registry is replaced by the fallback, so callers never see null, though
        // they may then see only the defaults.
        return config != null ? config : Fallback.INSTANCE;
    }

    /**
     * The JVM builds the default instance only on first access to INSTANCE, which happens only
     * when the registry returns null. Class initialisation is thread-safe by the language rules.
     */
    private static final class Fallback {
        private static final NightmareShadowMagicConfig INSTANCE = new NightmareShadowMagicConfig();
    }

    public General General = new General();
    public ShadowStep ShadowStep = new ShadowStep();
    public ShadowSpikes ShadowSpikes = new ShadowSpikes();
    public ShadowBind ShadowBind = new ShadowBind();
    public ShadowClone ShadowClone = new ShadowClone();
    public ShadowMeld ShadowMeld = new ShadowMeld();
    public UmbralTide UmbralTide = new UmbralTide();

    public static class General extends ManasSubConfig {
        /**
         * As a multiplier, the default 1.5 would raise Shadow Spikes' 40.5 damage to 40.5 × 1.5 =
         * 60.75.
         */
        @Comment("Damage multiplier for every Shadow Magic spell once that spell is mastered.")
        public float masteredDamageMultiplier = 1.5f;
    }

    public static class ShadowStep extends ManasSubConfig {
        /**
         * Tick fields are game ticks, at 20 per second, while cooldown is whole seconds. The
         * default 40-tick ambush window is therefore 2 seconds, a third of the 6-second cooldown.
         */
        @Comment("Cast time in ticks. 0 casts instantly.")
        public int castTicks = 0;

        @Comment("Magicule cost.")
        public double magiculeCost = 1000.0D;

        @Comment("Cooldown in seconds.")
        public int cooldown = 6;

        @Comment("How far away the target can be, in blocks.")
        public double range = 24.0D;

        @Comment("Gap left between the target's back and the caster, in blocks.")
        public double gap = 0.4D;

        @Comment("Damage multiplier of the caster's next melee hit after stepping.")
        public float ambushMultiplier = 1.4f;

        @Comment("How long the empowered melee hit stays ready, in ticks.")
        public int ambushTicks = 40;
    }

    public static class ShadowSpikes extends ManasSubConfig {
        @Comment("Cast time in ticks.")
        public int castTicks = 10;

        @Comment("Magicule cost.")
        public double magiculeCost = 1200.0D;

        @Comment("Cooldown in seconds.")
        public int cooldown = 6;

        @Comment("Radius around the caster in which every enemy is struck, in blocks.")
        public double radius = 10.0D;

        @Comment("Total damage of the spikes to each enemy.")
        public float damage = 40.5f;

        @Comment("Slowness duration in ticks.")
        public int slownessTicks = 40;

        @Comment("Slowness amplifier. 0 means Slowness I.")
        public int slownessAmplifier = 0;
    }

    public static class ShadowBind extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 20;

        @Comment("Magicule cost.")
        public double magiculeCost = 12000.0D;

        @Comment("Cooldown in seconds.")
        public int cooldown = 18;

        @Comment("How far away the target can be, in blocks.")
        public double range = 24.0D;

        @Comment("How long the shadow stays pinned, in ticks.")
        public int durationTicks = 60;

        /**
         * With the defaults, a boss is pinned for 20 ticks (1 second), against 60 ticks (3
         * seconds) for other targets.
         */
        @Comment("How long a boss's shadow stays pinned, in ticks.")
        public int bossDurationTicks = 20;

        /**
         * This is read as the fraction of speed removed: at 0.6 an immovable target keeps 40% of
         * its movement speed, and at 1.0 it keeps none.
         */
        @Comment("Movement speed taken from entities tagged no_forced_move instead of pinning them. 1.0 roots them.")
        public double immovableSlow = 0.6D;

        @Comment("Whether light or holy damage to the target breaks the bind early.")
        public boolean breakOnLight = true;
    }

    public static class ShadowClone extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 20;

        @Comment("Magicule cost.")
        public double magiculeCost = 16000.0D;

        @Comment("Cooldown in seconds.")
        public int cooldown = 30;

        @Comment("Number of clones raised.")
        public int count = 2;

        @Comment("How long the clones last, in ticks.")
        public int lifetimeTicks = 300;

        /**
         * With the defaults, a caster with 20 max health gives 20 × 0.3 = 6, which is below
         * minHealth, so each clone gets 10. Likewise an attack of 2 gives 0.8, which is raised to
         * minDamage 1.0.
         */
        @Comment("Health of each clone as a fraction of the caster's max health.")
        public float healthShare = 0.3f;

        @Comment("Lowest health of a clone.")
        public float minHealth = 10.0f;

        @Comment("Attack damage of each clone as a fraction of the caster's attack damage.")
        public float damageShare = 0.4f;

        @Comment("Lowest attack damage of a clone.")
        public float minDamage = 1.0f;
    }

    public static class ShadowMeld extends ManasSubConfig {
        /**
         * There is no magiculeCost or cooldown here because the cost is continuous. A minute
         * melded drains 60 × 80 = 4800 magicules and, at a masteryIntervalSeconds of 10, earns 6
         * mastery points.
         */
        @Comment("Magicules drained per second while melded.")
        public double magiculePerSecond = 80.0D;

        @Comment("Movement speed bonus while melded. 0.5 means +50%.")
        public double speedBonus = 0.5D;

        @Comment("Fraction of incoming magic damage removed while melded. Non-magic damage is ignored entirely.")
        public float magicDamageReduction = 0.6f;

        @Comment("Damage multiplier of the first hit after resurfacing by choice.")
        public float ambushMultiplier = 1.6f;

        @Comment("How long the empowered resurfacing hit stays ready, in ticks.")
        public int ambushTicks = 40;

        @Comment("Whether light or holy damage forces the caster out of the shadow.")
        public boolean endOnLight = true;

        @Comment("Seconds spent melded per mastery point. 0 disables mastery from melding.")
        public int masteryIntervalSeconds = 10;
    }

    public static class UmbralTide extends ManasSubConfig {
        @Comment("Chant time in ticks.")
        public int castTicks = 60;

        @Comment("Magicule cost.")
        public double magiculeCost = 63000.0D;

        @Comment("Cooldown in seconds.")
        public int cooldown = 90;

        @Comment("How far away the sea can be centred, in blocks.")
        public double aimRange = 32.0D;

        @Comment("Radius of the shadow sea in blocks.")
        public double radius = 12.0D;

        @Comment("How long the sea lasts, in ticks.")
        public int durationTicks = 200;

        /**
         * Over the default 200-tick (10-second) duration, an enemy that stays inside takes 10 × 32
         * = 320 damage from the sea. It can also take 200 ÷ 20 = 10 lashes of 48 each, up to 480
         * more damage, if every lash hits it.
         */
        @Comment("Total damage per second to every enemy inside.")
        public float damagePerSecond = 32.0f;

        @Comment("Slowness amplifier for enemies inside. 2 means Slowness III.")
        public int slownessAmplifier = 2;

        @Comment("Blindness duration in ticks, refreshed while inside.")
        public int blindnessTicks = 40;

        @Comment("Ticks between tendril lashes.")
        public int lashIntervalTicks = 20;

        @Comment("Total damage of each tendril lash.")
        public float lashDamage = 48.0f;

        /**
         * The pull is per tick, so the default 0.12 amounts to 2.4 blocks per second downward.
         */
        @Comment("Downward pull on airborne enemies inside, in blocks per tick. Entities tagged no_forced_move and bosses are never pulled.")
        public double sinkPull = 0.12D;
    }
}
