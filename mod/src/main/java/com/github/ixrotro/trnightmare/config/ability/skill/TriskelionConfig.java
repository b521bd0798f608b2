/*
 * Holds the Triskelion skill's tunables as public fields with defaults. At the top sit the
 * acquisition cost, a mastery power multiplier and an opt-in curse switch. Below them are seven
 * nested ManasSubConfig sections, one per ability. The static get() returns the registered
 * instance or, on null, a lazily built default instance held by the Fallback holder class.
 * Durations are kept in seconds except Mercy's shellTicks, so check each field's unit before
 * changing it.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

/**
 * Tunables of the Triskelion commandments.
 */
@SyncToClient
public class TriskelionConfig extends ManasConfig {
    @Override
    public String getFileName() {
        return "nightmare/ability/skill/nightmare_unique/triskelion";
    }

    /**
     * On null from the registry, this returns the single Fallback instance. That instance is not
     * registered and carries only the defaults declared in this class.
     */
    public static TriskelionConfig get() {
        TriskelionConfig registered = ConfigRegistry.getConfig(TriskelionConfig.class);
        return registered != null ? registered : Fallback.INSTANCE;
    }

    /**
     * The JVM initialises this holder on its first access, so the default instance exists only
     * once get() needs it.
     */
    private static final class Fallback {
        private static final TriskelionConfig INSTANCE = new TriskelionConfig();
    }

    @Comment("Magicules spent to obtain Triskelion.")
    public double epAcquirement = 80_000.0D;

    /**
     * At 1.5, a heal of 0.25 of max health, such as Ark's default blast share, becomes 0.375.
     */
    @Comment("Power multiplier on every Triskelion heal and on Purification once the skill is mastered.")
    public double masteredPower = 1.5D;

    /**
     * The default is false, so the curse stays off unless the config turns it on. Its length comes
     * from rebirth.curseSeconds.
     */
    @Comment("When true, regaining full mastery of Triskelion within one life cycle (after a reincarnation) lays the goddess's curse on its holder for a while.")
    public boolean eternalReincarnationCurse = false;

    public GoddessEyesSettings goddessEyes = new GoddessEyesSettings();
    public ArkSettings ark = new ArkSettings();
    public BenedictionSettings benediction = new BenedictionSettings();
    public PurificationSettings purification = new PurificationSettings();
    public SanctuarySettings sanctuary = new SanctuarySettings();
    public MercySettings mercy = new MercySettings();
    public RebirthSettings rebirth = new RebirthSettings();

    public static class GoddessEyesSettings extends ManasSubConfig {
        /**
         * With a 60-second cooldown, at most one projectile is side-stepped per minute.
         */
        @Comment("Seconds between projectiles foreseen and side-stepped while Triskelion is toggled on, and the side-step speed.")
        public int foresightCooldownSeconds = 60;

        public double sidestep = 0.6D;

        @Comment("Range in blocks within which creatures hunting the holder are marked, and range of the looked-at creature's reading.")
        public double markRange = 24.0D;

        public double focusRange = 32.0D;
    }

    public static class ArkSettings extends ManasSubConfig {
        /**
         * At 0.7, an Ark spell listed at 1,000 magicules costs the holder 700.
         */
        @Comment("Share of Ark magic costs (magicules and spiritrons) a Triskelion holder pays.")
        public double costShare = 0.7D;

        @Comment("Ark: share of each caught ally's max health restored by the blast.")
        public double blastHealShare = 0.25D;

        /**
         * At 0.03 per second, ten seconds of the seal would restore 0.3 of max spiritual health.
         */
        @Comment("Holy Chest: share of max spiritual health restored each second of the seal to the caster and allies near the caster, and that radius.")
        public double chestSpiritualShare = 0.03D;

        public double chestRadius = 8.0D;

        @Comment("Saint's Coat: range in blocks to the looked-at ally who is wrapped too, and seconds the coat lingers on that ally.")
        public double coatRange = 16.0D;

        public int coatLingerSeconds = 20;
    }

    public static class BenedictionSettings extends ManasSubConfig {
        /**
         * A five-second channel at the default drain spends 2,000 magicules. Since rampSeconds is
         * also 5, that is the cost of reaching the full ramp.
         */
        @Comment("Magicules drained each second while channelling, and range in blocks to the looked-at ally.")
        public double costPerSecond = 400.0D;

        public double range = 16.0D;

        /**
         * At the start of the channel, 0.04 heals 0.8 health per second on a target with 20 max
         * health.
         */
        @Comment("Share of the target's max health healed each second at the start of the channel, and the extra multiplier reached after rampSeconds of channelling.")
        public double healShare = 0.04D;

        public double rampBonus = 3.0D;

        public int rampSeconds = 5;

        @Comment("Seconds of cooldown once the channel ends.")
        public int cooldownSeconds = 2;
    }

    public static class PurificationSettings extends ManasSubConfig {
        @Comment("Magicule cost, cooldown in seconds, beam range and beam radius in blocks.")
        public double cost = 2500.0D;

        public int cooldownSeconds = 8;

        public double range = 32.0D;

        public double radius = 1.2D;

        /**
         * With unholyDamage at 120 and otherDamage at 1, the beam barely hurts anything outside
         * the listed kinds.
         */
        @Comment("Damage to demons, undead and Majin, and damage to everything else.")
        public double unholyDamage = 120.0D;

        public double otherDamage = 1.0D;
    }

    public static class SanctuarySettings extends ManasSubConfig {
        /**
         * Over the full 20 seconds, healShare 0.02 per second restores 0.4 of max health to an
         * ally who stays inside.
         */
        @Comment("Magicule cost, cooldown in seconds, seconds the dome lasts and its radius in blocks.")
        public double cost = 6000.0D;

        public int cooldownSeconds = 60;

        public int seconds = 20;

        public double radius = 8.0D;

        @Comment("Share of max health and of max spiritual health restored each second to allies inside.")
        public double healShare = 0.02D;

        public double spiritualShare = 0.02D;

        /**
         * These are potion amplifiers, so the default of 1 gives level II of each effect.
         */
        @Comment("Weakness and Slowness amplifiers laid on demons and undead inside.")
        public int weaknessAmplifier = 1;

        public int slownessAmplifier = 1;

        /**
         * At 0.4, a demon's 10-damage hit from inside the dome drops to 6.
         */
        @Comment("Share of damage dealt by demons and undead standing inside the dome that is taken away.")
        public double unholyDamageCut = 0.4D;

        /**
         * At 0.15, a projectile moving at 2.0 blocks per tick slows to 0.3.
         */
        @Comment("Velocity multiplier applied to a hostile projectile when it crosses into the dome.")
        public double projectileSlow = 0.15D;
    }

    public static class MercySettings extends ManasSubConfig {
        /**
         * cooldownSeconds is 600 seconds, or ten minutes. shellTicks is in ticks instead: 60 ticks
         * is 3 seconds at 20 ticks per second.
         */
        @Comment("Seconds before Mercy's Hand can save someone again, range in blocks from the holder, and ticks of protection inside the golden shell.")
        public int cooldownSeconds = 600;

        public double range = 16.0D;

        public int shellTicks = 60;
    }

    public static class RebirthSettings extends ManasSubConfig {
        /**
         * With the defaults, 4 stages 600 seconds apart span 2,400 seconds, or 40 minutes, of
         * waiting.
         */
        @Comment("After a reincarnation, the number of stages the saved mastery returns in and the seconds between stages.")
        public int stages = 4;

        public int stageSeconds = 600;

        /**
         * This pairs with the eternalReincarnationCurse switch at the top of the class.
         */
        @Comment("Seconds the Eternal Reincarnation curse lasts once triggered.")
        public int curseSeconds = 600;
    }
}
