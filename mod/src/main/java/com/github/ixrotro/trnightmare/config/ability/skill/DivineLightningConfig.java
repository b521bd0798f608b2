/*
 * Holds the tunable numbers for the Divine Lightning skill line, stored by ManasCore under the
 * path from getFileName and synced to clients. get() asks the registry first and, if it has
 * nothing, returns a shared instance built from the field defaults, so this method never hands
 * back null. Cooldowns here are counted in seconds, and magicule drains are per second.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

/**
 * Balance config for the Divine Lightning skills. Reads fall back to built-in
 * defaults whenever no config is registered.
 */
@SyncToClient
public class DivineLightningConfig extends ManasConfig {
    /**
     * Holder class whose instance is created only when Fallback is first used, which happens only
     * on the null branch of get(). Nothing loads values into it, so it carries the defaults
     * written on the fields below.
     */
    private static final class Fallback {
        private static final DivineLightningConfig INSTANCE = new DivineLightningConfig();
    }

    @Override
    public String getFileName() {
        return "nightmare/ability/skill/nightmare_unique/divine_lightning";
    }

    /** The balance the Lightning line is read from. */
    public static DivineLightningConfig get() {
        DivineLightningConfig config = ConfigRegistry.getConfig(DivineLightningConfig.class);
        // Every caller on the null branch shares the same fallback object, so a change made to its
        // public fields is seen by all later null-branch reads.
        return config == null ? Fallback.INSTANCE : config;
    }

    @Comment("Magicules needed to acquire Divine Lightning.")
    public double magiculeAcquirement = 100_000;

    @Comment("Mastery points needed to master Divine Lightning.")
    public int maxMastery = 1000;

    @Comment("Bararaq Harba: Lightning damage of the thrown spear.")
    public double harbaDamage = 120.0;

    @Comment("Bararaq Harba: how many targets the spear pierces before it sticks.")
    public int harbaPierce = 3;

    @Comment("Bararaq Harba: reach of the throw in blocks.")
    public double harbaRange = 48.0;

    /**
     * At the default 2.5 blocks per tick, the spear needs about 19 ticks to reach its 48-block
     * range.
     */
    @Comment("Bararaq Harba: spear speed in blocks per tick.")
    public double harbaSpeed = 2.5;

    @Comment("Bararaq Harba: extra hit radius around the spear in blocks.")
    public double harbaHitRadius = 0.6;

    @Comment("Bararaq Harba: seconds the spear stays stuck as a lightning rod.")
    public double harbaRodSeconds = 4.0;

    @Comment("Bararaq Harba: the lightning rod zaps enemies within this many blocks.")
    public double harbaRodRadius = 4.0;

    /**
     * Over the default 4 seconds of rod time, one enemy that stays in range takes up to 4 × 20 =
     * 80 damage.
     */
    @Comment("Bararaq Harba: Lightning damage the rod deals to each enemy every second.")
    public double harbaRodDamage = 20.0;

    @Comment("Bararaq Harba: Magicules spent per throw.")
    public double harbaMagiculeCost = 2000;

    @Comment("Bararaq Harba: cooldown in seconds.")
    public int harbaCooldownSeconds = 8;

    @Comment("Bararaq Saiga: length of the blast in blocks.")
    public double saigaRange = 40.0;

    @Comment("Bararaq Saiga: half-width of the blast in blocks.")
    public double saigaWidth = 2.5;

    @Comment("Bararaq Saiga: Lightning damage dealt to everything in the blast.")
    public double saigaDamage = 250.0;

    @Comment("Bararaq Saiga: enemies within this many blocks of the blast are blinded.")
    public double saigaBlindRadius = 12.0;

    @Comment("Bararaq Saiga: seconds of blindness.")
    public double saigaBlindSeconds = 2.0;

    @Comment("Bararaq Saiga: Magicules spent per blast.")
    public double saigaMagiculeCost = 15_000;

    @Comment("Bararaq Saiga: cooldown in seconds.")
    public int saigaCooldownSeconds = 60;

    @Comment("Baal's Sword: extra Lightning damage dealt by each hit.")
    public double swordBonusDamage = 30.0;

    @Comment("Baal's Sword: lightning arcs from each hit strike enemies within this many blocks "
            + "of the target.")
    public double swordArcRadius = 3.0;

    /**
     * With the default 0.15, a 100-damage hit has 15 of it absorbed by the scales.
     */
    @Comment("Bararaq Barasikh: share of incoming damage absorbed by the scales (0.15 = 15%).")
    public double barasikhAbsorb = 0.15;

    @Comment("Bararaq Barasikh: the absorbed damage chains back to an attacker within this many "
            + "blocks.")
    public double barasikhChainRange = 8.0;

    @Comment("Bararaq Barasikh: Magicules drained every second while active.")
    public double barasikhMagiculePerSecond = 300;

    @Comment("Partial Djinn Equip: bonus armor.")
    public double equipArmor = 35.0;

    @Comment("Partial Djinn Equip: bonus armor toughness.")
    public double equipToughness = 12.0;

    @Comment("Partial Djinn Equip: bonus to your Lightning damage (0.2 = +20%).")
    public double equipLightningBonus = 0.2;

    /**
     * With the default 0.25, Harba's 2,000 cost drops to 1,500 and Saiga's 15,000 drops to 11,250.
     */
    @Comment("Partial Djinn Equip: Bararaq Harba and Bararaq Saiga cost this much less "
            + "(0.25 = -25%).")
    public double equipCostReduction = 0.25;

    /**
     * With Barasikh also active, the default drains add up to 300 + 500 = 800 magicules per
     * second.
     */
    @Comment("Partial Djinn Equip: Magicules drained every second while active.")
    public double equipMagiculePerSecond = 500;
}
