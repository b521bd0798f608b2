/*
 * Holds the values for the herritt_lord_of_the_mind config: a Mind Authority section of immunities
 * and multipliers on Invasion's abilities, plus sections for Nightmare Teller, Doll Army and Grand
 * Illusion. Access goes through get(), which falls back to a lazily built default when
 * ConfigRegistry has no instance, as GraceConfig does. Unlike GraceConfig, this class carries
 * @SyncToClient.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

import java.util.List;

@SyncToClient
public class HerrittLordConfig extends ManasConfig {
    /**
     * Holder idiom: the default instance is built only on the first read of INSTANCE, which
     * happens only when get() misses the registry.
     */
    private static final class Fallback {
        private static final HerrittLordConfig INSTANCE = new HerrittLordConfig();
    }

    @Override
    public String getFileName() {
        return "nightmare/ability/skill/nightmare_ultimate/herritt_lord_of_the_mind";
    }

    public static HerrittLordConfig get() {
        HerrittLordConfig config = ConfigRegistry.getConfig(HerrittLordConfig.class);
        return config != null ? config : Fallback.INSTANCE;
    }

    /**
     * Every section is created eagerly, so none is null on a fresh or fallback instance.
     */
    public MindAuthoritySettings mindAuthority = new MindAuthoritySettings();
    public NightmareSettings nightmare = new NightmareSettings();
    public DollArmySettings dollArmy = new DollArmySettings();
    public GrandIllusionSettings grandIllusion = new GrandIllusionSettings();

    public static class MindAuthoritySettings extends ManasSubConfig {
        /**
         * The default is an immutable List.of, so calling add on it throws
         * UnsupportedOperationException and changes have to assign a new list. Entries are
         * namespace:path identifiers from three namespaces.
         */
        @Comment("Mind Authority: mind control, charm and fear effects the holder can never receive (on top of Invasion's Doll's Heart list).")
        public List<String> immuneEffects = List.of(
                "tensura:fear", "tensura:insanity", "tensura:confusion", "tensura:mind_control",
                "tensura:hypnosis", "tensura:sleep", "tensura:drowsiness",
                "tensura:lust_embracement", "tensura:lust_drain",
                "tensura:oppression",
                "trnightmare:coward", "trnightmare:madness", "trnightmare:memory_loss",
                "trnightmare:temptation_marked",
                "minecraft:nausea", "minecraft:darkness");

        @Comment("Multiplier on Invasion's epRatio: how much stronger a target the holder can invade with Puppet, Rewrite, Emotion Edit and Nightmare Teller.")
        public double epRatioMultiplier = 2.0D;

        /**
         * Example: at 0.5, one of every two resisted attempts is expected to take hold anyway.
         */
        @Comment("Chance (0..1) that a Puppet, Rewrite, Emotion Edit or Nightmare a target resisted takes hold anyway.")
        public double forceChance = 0.5D;

        @Comment("Multiplier on the duration of Puppet (single), Rewrite, Emotion Edit and Lost Memory.")
        public double durationMultiplier = 1.5D;

        @Comment("Levels added to the Fear, Rage, Calm and Rewrite effects.")
        public int amplifierBonus = 1;

        /**
         * Example: at 0.75, a 60-second cooldown becomes 45 seconds.
         */
        @Comment("Multiplier on the cooldowns of Invasion, Twin Bow Herritt and Lost Memory.")
        public double cooldownMultiplier = 0.75D;

        @Comment("Multiplier on Lost Memory's range.")
        public double lostMemoryRangeMultiplier = 1.5D;

        @Comment("Multiplier on how long a summoned Herritt lasts, and on the damage of its light arrows.")
        public double herrittLifetimeMultiplier = 2.0D;

        public double herrittDamageMultiplier = 1.5D;
    }

    public static class NightmareSettings extends ManasSubConfig {
        /**
         * 30 ticks is 1.5 seconds of channelling.
         */
        @Comment("Nightmare Teller (worst memories): ticks it must be channelled (20 = 1 second).")
        public int chargeTicks = 30;

        @Comment("Magicule cost and cooldown in seconds.")
        public double cost = 25_000.0D;

        /**
         * The annotation on cost attaches to cost alone, even though its text also describes this
         * field.
         */
        public int cooldownSeconds = 60;

        @Comment("Radius in blocks around the holder, and the most enemies caught at once.")
        public double radius = 10.0D;

        public int maxTargets = 24;

        /**
         * With the defaults, each caught enemy takes 8 × 8 = 64 spiritual damage, for up to 24
         * enemies at once.
         */
        @Comment("Seconds the enemies panic, and spiritual damage dealt to each every second.")
        public int seconds = 8;

        public double spiritualDamagePerSecond = 8.0D;
    }

    public static class DollArmySettings extends ManasSubConfig {
        @Comment("Doll Army: magicule cost and cooldown in seconds.")
        public double cost = 20_000.0D;

        public int cooldownSeconds = 45;

        /**
         * Because one count covers both sources, dolls taken with Invasion's Puppet lower how many
         * Doll Army can add.
         */
        @Comment("Most puppets the holder can command at once (Doll Army and Invasion's Puppet share this cap).")
        public int maxDolls = 6;

        @Comment("Radius in blocks around the looked-at spot to gather puppets from.")
        public double radius = 12.0D;

        @Comment("Seconds each doll serves before its strings fade.")
        public int seconds = 120;

        @Comment("Dolls farther than this many blocks from the holder are released.")
        public double leashRange = 64.0D;

        @Comment("Seconds after the holder strikes or is struck that the dolls keep attacking that foe.")
        public int commandSeconds = 6;
    }

    public static class GrandIllusionSettings extends ManasSubConfig {
        @Comment("Grand Illusion: magicule cost and cooldown in seconds.")
        public double cost = 30_000.0D;

        public int cooldownSeconds = 90;

        @Comment("Radius in blocks to copy allies from and to lure enemies in.")
        public double radius = 16.0D;

        /**
         * This one annotation describes maxAllies, holderCopies, allyCopies and maxIllusions in
         * that order, but it is attached to maxAllies alone.
         */
        @Comment("Most allies copied besides the holder, illusions of the holder, illusions of each ally, and the most illusions at once.")
        public int maxAllies = 5;

        public int holderCopies = 4;

        public int allyCopies = 2;

        /**
         * The defaults fit under this cap: 4 holder copies plus 5 allies × 2 copies gives 14
         * illusions, 2 below 16.
         */
        public int maxIllusions = 16;

        @Comment("Seconds the illusions last.")
        public int seconds = 20;

        /**
         * Checked each second at 0.75, an enemy keeps its target through two checks only 0.25 ×
         * 0.25 = 6.25% of the time.
         */
        @Comment("Chance (0..1), checked each second, that an enemy chasing the holder or an ally turns on an illusion instead.")
        public double retargetChance = 0.75D;
    }
}
