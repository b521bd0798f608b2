/*
 * Holds the Concerto skill's settings: the acquisition cost and hearing ranges as plain fields,
 * and each song effect's numbers in its own ManasSubConfig group held in a field. get() returns
 * the registry's instance or, when that is null, a default one, so callers never get null. Groups
 * are read through their fields, as in get().aria.cost.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public class ConcertoConfig extends ManasConfig {
    /**
     * Default-valued instance used when the registry has no loaded config.
     */
    private static final class Fallback {
        /**
         * Built only when get() first sees null; its groups come from the field initializers, so
         * it carries every default.
         */
        private static final ConcertoConfig INSTANCE = new ConcertoConfig();
    }

    @Override
    public String getFileName() {
        return "nightmare/ability/skill/nightmare_unique/concerto";
    }

    public static ConcertoConfig get() {
        ConcertoConfig config = ConfigRegistry.getConfig(ConcertoConfig.class);
        return config != null ? config : Fallback.INSTANCE;
    }

    @Comment("Magicules spent to obtain Concerto.")
    public double epAcquirement = 60_000;
    @Comment("Radius in blocks within which allies hear the song.")
    public double range = 24.0;
    @Comment("Radius in blocks at which a song set with /trnightmare song set can be heard.")
    public double songRange = 48.0;

    /**
     * Each group object is created with its owning config, so a freshly constructed config already
     * has all six groups filled with defaults.
     */
    public ResonanceSettings resonance = new ResonanceSettings();
    public EncoreSettings encore = new EncoreSettings();
    public AriaSettings aria = new AriaSettings();
    public HumSettings hum = new HumSettings();
    public ConcertoSettings concerto = new ConcertoSettings();
    public SweetDreamSettings sweetDream = new SweetDreamSettings();

    public static class ResonanceSettings extends ManasSubConfig {
        @Comment("Critical damage multiplier added to every ally in range while Resonance is toggled on.")
        public double critBonus = 0.5;
    }

    public static class EncoreSettings extends ManasSubConfig {
        @Comment("Most Encore the holder can store, and Encore gained each time an ally in range lands a critical hit.")
        public double cap = 100.0;
        /**
         * This field has no annotation of its own; the text on cap covers it too. At 5 per
         * critical hit, 20 critical hits fill the 100 cap.
         */
        public double gainPerCrit = 5.0;
        /**
         * At 2 ticks, Encore grows at most 10 times a second, so filling from empty takes at least
         * 20 × 2 = 40 ticks, or 2 seconds.
         */
        @Comment("Fewest ticks between two Encore gains.")
        public int gainIntervalTicks = 2;
    }

    public static class AriaSettings extends ManasSubConfig {
        @Comment("Magicule cost, cooldown in seconds and seconds the song's buff lasts.")
        public double cost = 2_000;
        /**
         * Like the other unannotated fields in these groups, this field and the next are described
         * by the annotation on the field above.
         */
        public int cooldownSeconds = 40;
        public int seconds = 20;
        @Comment("Share of extra damage dealt by allies under the song.")
        public double damageBonus = 0.3;
    }

    public static class HumSettings extends ManasSubConfig {
        @Comment("Magicule cost, cooldown in seconds and seconds the bolster lasts.")
        public double cost = 1_500;
        public int cooldownSeconds = 45;
        public int seconds = 20;
        @Comment("Share of incoming damage bolstered allies ignore.")
        public double damageReduction = 0.2;
        @Comment("Absorption granted to each bolstered ally, as a share of their max health.")
        public double absorption = 0.2;
    }

    public static class ConcertoSettings extends ManasSubConfig {
        @Comment("Magicule cost, cooldown in seconds after the Concerto ends, and how many seconds it lasts.")
        public double cost = 5_000;
        public int cooldownSeconds = 30;
        public int seconds = 12;
        @Comment("Ticks the holder spends rising on the stage, and the upward speed while rising.")
        public int riseTicks = 20;
        /**
         * Over 20 ticks at 0.15 blocks per tick, the holder rises about 3 blocks if the speed is
         * held.
         */
        public double riseSpeed = 0.15;
        @Comment("Share of the holder's attack damage added to each ally's attack damage.")
        public double attackShare = 1.0;
        @Comment("Share of every ally's skill cooldowns cut when they join the Concerto.")
        public double cooldownCut = 0.5;
        /**
         * With 0.25, a holder with 40 maximum health loses the song to a single hit of 10 or more.
         */
        @Comment("Share of the holder's max health a single hit must deal to break the song.")
        public double breakThreshold = 0.25;
    }

    public static class SweetDreamSettings extends ManasSubConfig {
        @Comment("Radius in blocks and strength of the closing blast's push.")
        public double radius = 10.0;
        public double knockback = 2.5;
        @Comment("Flat damage of the blast, plus this many times the holder's attack damage.")
        public double damage = 40.0;
        /**
         * A holder with 10 attack damage blasts for 40 + 2.0 × 10 = 60.
         */
        public double attackScale = 2.0;
        /**
         * With 0.5 and the 100 cap, closing early refunds 50 Encore.
         */
        @Comment("Share of the Encore cap refunded when the Concerto is closed early.")
        public double refund = 0.5;
    }
}
