package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

import java.util.List;

/**
 * Persephone tunables: Vibes, the Songbirds Bessie, Drummie and Paddie, the Fever zone,
 * the melody, and the Midsummer, Leap and Soundwave modes.
 */
@SyncToClient
public class PersephoneConfig extends ManasConfig {

    /** Default instance used when ConfigRegistry has none registered. */
    private static final class Fallback {
        /**
         * Holder class: the default instance is built only the first time get() finds nothing
         * registered, not when PersephoneConfig itself loads.
         */
        private static final PersephoneConfig INSTANCE = new PersephoneConfig();
    }

    @Override
    public String getFileName() {
        // Persephone's file sits under nightmare_ultimate, while the Commandment and Reprisal
        // configs sit under nightmare_unique.
        return "nightmare/ability/skill/nightmare_ultimate/persephone";
    }

    /**
     * Never returns null. Until the registry holds this config, callers read the built-in defaults
     * from the shared fallback instance.
     */
    public static PersephoneConfig get() {
        PersephoneConfig cfg = ConfigRegistry.getConfig(PersephoneConfig.class);
        return cfg != null ? cfg : Fallback.INSTANCE;
    }

    /** Building and losing Vibes. */
    public VibesSettings vibes = new VibesSettings();

    /** Bessie / Drummie / Paddie. */
    public SongbirdSettings songbirds = new SongbirdSettings();

    /** Fever zone and its crowd-control cleanse. */
    public FeverSettings fever = new FeverSettings();

    public MelodySettings melody = new MelodySettings();

    public MidsummerSettings midsummer = new MidsummerSettings();

    public LeapSettings leap = new LeapSettings();

    public SoundwaveSettings soundwave = new SoundwaveSettings();

    /** How Vibes are built and lost. */
    public static class VibesSettings extends ManasSubConfig {

        /** Most Vibes the holder can store. */
        @Comment("Most Vibes the holder can store.")
        public double cap = 50;

        /** Vibes gained for an ally hitting something in range. */
        @Comment("Vibes gained when an ally in range lands a hit, heals, or gains a shield.")
        public double perHit = 1;

        /** Vibes gained when an ally in range heals. */
        public double perHeal = 1;

        /** Vibes gained when an ally in range gains a shield. */
        public double perShield = 1;

        /** Minimum spacing between Vibes grants from the same ally for the same kind of action. */
        @Comment("Fewest ticks between two Vibes gains from the same ally for the same kind of action.")
        public int allyCooldownTicks = 10;

        /** A heal must recover this many hit points to count, so natural regen doesn't build Vibes. */
        @Comment("Smallest single heal (in health points) that counts as a heal given, so natural regeneration does not count.")
        public double healThreshold = 2.0;

        /** Smallest Absorption increase that counts as a "shield". */
        @Comment("Smallest absorption increase (in health points) that counts as a shield applied.")
        public double shieldThreshold = 1.0;

        /** Whether the holder's own actions count too. */
        @Comment("Whether the holder's own hits and heals build Vibes too.")
        public boolean holderCounts = true;

        /** Seconds out of combat before Vibes start draining, and the drain per second. */
        @Comment("Seconds without combat or Vibes gains before Vibes start fading, and Vibes lost per second after that.")
        public int decayDelaySeconds = 20;

        public double decayPerSecond = 1;
    }

    /** Bessie, Drummie and Paddie. */
    public static class SongbirdSettings extends ManasSubConfig {

        /** Vibes thresholds for each Songbird. */
        @Comment("Vibes needed to summon Bessie, Drummie and Paddie.")
        public double bessieAt = 6;
        /**
         * Keep each threshold at or below vibes.cap (50), the most Vibes stored. The defaults step
         * up 6 at a time: 6, 12, 18.
         */
        public double drummieAt = 12;
        public double paddieAt = 18;

        /** Max health as a share of the holder's max health. */
        @Comment("Each Songbird's max health as a share of the holder's max health.")
        public double bessieHealth = 0.7;
        /**
         * These are shares of the holder's max health. A 100-health holder gets Bessie at 70 and
         * Drummie and Paddie at 50 each, so with damageScale 0.15 their calls hit for 10.5 and
         * 7.5.
         */
        public double drummieHealth = 0.5;
        public double paddieHealth = 0.5;

        /** A call scales with the Songbird's own max health. */
        @Comment("Wind damage of a Songbird's call as a share of its own max health.")
        public double damageScale = 0.15;

        /** How often a Songbird may call, and how far its call reaches. */
        @Comment("Ticks between two calls of the same Songbird, and the farthest target it calls at.")
        public int attackIntervalTicks = 30;
        public double attackRange = 14.0;

        /** Drummie splashes its drumbeat: others near the target take a share. */
        @Comment("Radius of Drummie's drumbeat around its target and the share of damage the others in it take.")
        public double drummieSplashRadius = 3.0;
        /**
         * A fraction of the drumbeat's damage, not of health: a 10-damage drumbeat deals 6 to each
         * other creature within 3 blocks of the target.
         */
        public double drummieSplashShare = 0.6;

        /** Push of Paddie's wave. */
        @Comment("Push of Paddie's wave.")
        public double paddieKnockback = 0.6;

        /** Downed Songbirds can return. */
        @Comment("Seconds before a Songbird that was knocked out can return.")
        public int resummonSeconds = 20;

        /** How far a Songbird can stray from the holder before it flies straight back to her. */
        @Comment("Blocks a Songbird may stray from the holder before it flies straight back to her.")
        public double leashRange = 24.0;
    }

    /** Fever zone around the holder. */
    public static class FeverSettings extends ManasSubConfig {

        /** Enemies in this zone lose part of their armour. */
        @Comment("Radius in blocks of the Fever zone around the holder.")
        public double radius = 10.0;

        /** Armour reduction = base + perVibe × current Vibes, clamped to the cap. */
        @Comment("Armour enemies in the zone lose: a base share plus a share per current Vibe, capped.")
        public double armorBase = 0.1;
        /**
         * At the full 50 Vibes the loss is 0.1 + 0.005 × 50 = 0.35. With defaults armorCap 0.6
         * only binds at 100 Vibes and above, past the default vibes.cap.
         */
        public double armorPerVibe = 0.005;
        public double armorCap = 0.6;

        /** Damage the Songbirds deal goes up while Fever is active. */
        @Comment("Extra share of damage the Songbirds deal during Fever.")
        public double songbirdDamageBonus = 0.3;

        /** Crowd-control effects the Fever cleanses. */
        @Comment("Crowd-control effects cleansed from allies in the zone, which the holder also ignores during Fever.")
        public List<String> cleansedEffects = List.of(
                "minecraft:slowness", "minecraft:mining_fatigue", "minecraft:blindness",
                "minecraft:nausea", "minecraft:darkness", "minecraft:levitation",
                "tensura:paralysis", "tensura:petrification", "tensura:sleep", "tensura:drowsiness",
                "tensura:webbed", "tensura:burden", "tensura:chill", "tensura:frost",
                "tensura:fear", "tensura:confusion", "tensura:hypnosis", "tensura:mind_control",
                "tensura:movement_interference", "tensura:spatial_blockade", "tensura:infinite_imprisonment",
                "tensura:silence", "tensura:oppression", "tensura:flashed_blindness", "tensura:true_blindness");
    }

    public static class MelodySettings extends ManasSubConfig {

        /** Seconds out of combat before the next mode used starts a melody. */
        @Comment("Seconds out of combat before the next mode used starts a melody.")
        public int calmSeconds = 30;

        /** What the melody does to allies around her. */
        @Comment("Extra share of damage allies deal during the melody, and how many seconds it lasts.")
        public double damageBonus = 0.3;

        public int seconds = 10;
    }

    public static class MidsummerSettings extends ManasSubConfig {

        @Comment("Magicule cost and cooldown in seconds.")
        public double cost = 3000;

        public int cooldownSeconds = 20;

        @Comment("Vibes granted, and the share of Bessie's max health restored when she is already out.")
        public double vibes = 6.0;

        /**
         * A fraction of Bessie's own max health: with a 100-health holder she has 70 and regains
         * 35. The 6 Vibes granted equal bessieAt, enough to reach her threshold from zero.
         */
        public double bessieHeal = 0.5;
    }

    /**
     * A single-ally resource top-up that makes them a "Special Guest".
     */
    public static class LeapSettings extends ManasSubConfig {

        @Comment("Magicule cost, cooldown in seconds and reach in blocks.")
        public double cost = 8000;

        public int cooldownSeconds = 90;

        /**
         * In blocks; the same 24 as songbirds.leashRange.
         */
        public double range = 24.0;

        /** Share of the target's max Magicule and max Aura restored to them. */
        @Comment("Share of the ally's max magicule and max aura restored.")
        public double energyRestore = 0.12;

        /** How long the ally stays a Special Guest, and the extra Vibes each of their hits grants. */
        @Comment("Seconds the ally stays a Special Guest, and the extra Vibes each of their hits grants.")
        public int guestSeconds = 20;

        /**
         * Extra on top of vibes.perHit: with defaults a Special Guest's hit gives 1 + 2 = 3 Vibes.
         */
        public double guestBonusVibes = 2.0;
    }

    public static class SoundwaveSettings extends ManasSubConfig {

        @Comment("Magicule cost and cooldown in seconds.")
        public double cost = 1500;

        public int cooldownSeconds = 3;

        /** Wind damage as a share of the holder's max health. */
        @Comment("Wind damage as a share of the holder's max health.")
        public double healthScale = 0.25;

        /** Reach of the wave, and how far it travels per tick. */
        @Comment("Reach in blocks and travel speed in blocks per tick.")
        public double range = 32.0;
        /**
         * In blocks per tick: at 1.6 the wave covers its 32-block range in 20 ticks, one second.
         */
        public double speed = 1.6;
    }
}
