/*
 * Holds the balance numbers for Sleigh Beggy: acquisition cost, the spirit-chance bonus, the Weak
 * Heart MP reserve, familiar summoning, the Phoenix, Astral Flight and Red Dragon forms, and the
 * stats of the Ruth, Fire Spirit and Red Wyrmling familiars. The class is marked @SyncToClient,
 * and get() never returns null, so callers can read fields without a check.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

/**
 * The balance settings for Sleigh Beggy. Falls back to the defaults when no config is registered.
 */
@SyncToClient
public class SleighBeggyConfig extends ManasConfig {
    /**
     * Holder idiom: the JVM builds INSTANCE, with new rather than through ConfigRegistry, only
     * when get() first needs it, and class initialization makes that lazy creation thread-safe.
     */
    private static final class Fallback {
        private static final SleighBeggyConfig INSTANCE = new SleighBeggyConfig();
    }

    @Override
    public String getFileName() {
        return "nightmare/ability/skill/nightmare_unique/sleigh_beggy";
    }

    public static SleighBeggyConfig get() {
        SleighBeggyConfig config = ConfigRegistry.getConfig(SleighBeggyConfig.class);
        // The fallback is one shared object, so a write to its fields is seen by every later
        // caller that also falls back.
        return config == null ? Fallback.INSTANCE : config;
    }

    @Comment("Magicules needed to acquire Sleigh Beggy.")
    public double magiculeAcquirement = 50_000;

    @Comment("Beloved Child of the Night: multiplier on the chance of every spirit tier at the Praying Path.")
    public double spiritChanceMultiplier = 1.5;

    /**
     * With 10,000 max MP the reserve holds at most 2,500.
     */
    @Comment("Weak Heart: most it can hold, as a share of max MP.")
    public double weakHeartCapacity = 0.25;
    /**
     * With 10,000 max MP it gains 25 a second, so an empty reserve fills in 100 seconds.
     */
    @Comment("Weak Heart: share of max MP it gains each second while MP is full.")
    public double weakHeartGainPerSecond = 0.0025;
    /**
     * With 10,000 max MP refilling starts once MP drops below 2,000.
     */
    @Comment("Weak Heart: starts refilling MP when MP falls below this share of max MP.")
    public double weakHeartRefillBelow = 0.2;
    /**
     * With 10,000 max MP it refills 500 a second.
     */
    @Comment("Weak Heart: share of max MP it refills each second while MP is low.")
    public double weakHeartRefillPerSecond = 0.05;

    @Comment("Spirit Manipulation: MP to call a familiar.")
    public double summonCost = 1000;
    /**
     * 6 ticks is 0.3 seconds.
     */
    @Comment("Spirit Manipulation: ticks the key must be held before the radial menu opens.")
    public int radialHoldTicks = 6;
    /**
     * 1200 ticks is one minute.
     */
    @Comment("Spirit Manipulation: ticks before a familiar that died can be called again.")
    public int deathCooldownTicks = 1200;
    @Comment("Spirit Manipulation: a familiar further than this many blocks from its owner returns to them.")
    public double leashRange = 48.0;
    @Comment("Spirit Manipulation: blocks around the owner searched for a Direwolf or Ifrit subordinate.")
    public double unlockSearchRange = 64.0;

    /**
     * With 10,000 max MP this burns 100 a second, so a full 2,500 Weak Heart lasts 25 seconds
     * before MP itself is drawn on.
     */
    @Comment("Phoenix form: share of max MP burned each second, taken from Weak Heart first.")
    public double phoenixDrainPerSecond = 0.01;
    /**
     * 0.12 is 2.4 times creative flight speed.
     */
    @Comment("Phoenix form: flying speed. Vanilla creative flight is 0.05.")
    public double phoenixFlySpeed = 0.12;
    /**
     * Twice a second, the 15 default comes to 30 damage a second.
     */
    @Comment("Phoenix form: damage to enemies touching the flames, twice a second.")
    public double phoenixBurnDamage = 15.0;
    @Comment("Phoenix form: reach of the flames around you, in blocks.")
    public double phoenixBurnRadius = 3.0;
    /**
     * 600 ticks is 30 seconds.
     */
    @Comment("All forms: ticks before any form can be used again after changing back.")
    public int formCooldown = 600;

    @Comment("Phoenix form: size of the bird. 1.0 has a wingspan of about 13 blocks.")
    public double phoenixSize = 0.6;

    @Comment("Astral Flight: share of max MP burned each second, taken from Weak Heart first.")
    public double astralDrainPerSecond = 0.005;
    @Comment("Astral Flight: flying speed.")
    public double astralFlySpeed = 0.2;

    /**
     * 0.03 burns six times as fast as Astral Flight's 0.005: with 10,000 max MP, 300 a second
     * against 50.
     */
    @Comment("Red Dragon: share of max MP burned each second, taken from Weak Heart first.")
    public double dragonDrainPerSecond = 0.03;
    @Comment("Red Dragon: flying speed.")
    public double dragonFlySpeed = 0.1;
    /**
     * Twice a second, the 40 default comes to 80 damage a second.
     */
    @Comment("Red Dragon: damage to enemies its body touches, twice a second.")
    public double dragonBodyDamage = 40.0;
    @Comment("Red Dragon: reach of its body around you, in blocks.")
    public double dragonBodyRadius = 5.0;
    @Comment("Red Dragon: multiplier on your melee damage.")
    public double dragonMeleeMultiplier = 1.5;

    @Comment("Ruth: max health.")
    public double ruthHealth = 600.0;
    @Comment("Ruth: bite damage.")
    public double ruthAttack = 40.0;
    @Comment("Ruth: movement speed.")
    public double ruthSpeed = 0.34;

    @Comment("Fire Spirits: max health of each.")
    public double fireSpiritHealth = 220.0;
    @Comment("Fire Spirits: damage of each fire bolt, from each spirit.")
    public double fireSpiritAttack = 20.0;
    @Comment("Fire Spirits: flying speed.")
    public double fireSpiritSpeed = 0.45;
    @Comment("Fire Spirits: range of their fire bolts, in blocks.")
    public double fireSpiritBoltRange = 14.0;
    /**
     * 30 ticks is 1.5 seconds between bolts.
     */
    @Comment("Fire Spirits: ticks between fire bolts.")
    public int fireSpiritBoltCooldown = 30;

    @Comment("Red Wyrmling: max health.")
    public double wyrmlingHealth = 450.0;
    @Comment("Red Wyrmling: bite damage.")
    public double wyrmlingAttack = 50.0;
    @Comment("Red Wyrmling: flying speed.")
    public double wyrmlingSpeed = 0.5;
}
