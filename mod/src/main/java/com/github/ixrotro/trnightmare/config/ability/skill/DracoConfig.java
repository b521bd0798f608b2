/*
 * Holds the tunable numbers and id lists for the Draco skill and its parts as public fields with
 * default values, grouped by the prefix of each annotation. The static get method returns the
 * instance that ConfigRegistry holds for this class, or a default instance when the registry
 * returns null, so callers never receive null. Nothing here checks ranges or consistency between
 * fields; callers read the fields as they stand.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

import java.util.List;

@SyncToClient
public class DracoConfig extends ManasConfig {
    /**
     * Holder class: the JVM initializes it once, on the first access to INSTANCE, so the default
     * object is built only if get ever finds no registered config.
     */
    private static final class Fallback {
        private static final DracoConfig INSTANCE = new DracoConfig();
    }

    @Override
    public String getFileName() {
        // Relative path with slash separators and no extension; it is the only file identity this
        // class supplies, so renaming it changes which file the values belong to.
        return "nightmare/ability/skill/nightmare_unique/draco";
    }

    public static DracoConfig get() {
        DracoConfig config = ConfigRegistry.getConfig(DracoConfig.class);
        // The fallback carries only the field defaults, and every caller that gets it shares the
        // same object, so a write to one of its fields is seen by all of them.
        return config == null ? Fallback.INSTANCE : config;
    }

    @Comment("Magicules needed to acquire Draco.")
    public double magiculeAcquirement = 100_000D;

    @Comment("Mastery points needed to master Draco. Mastering it unlocks Babalon Domus Aurea.")
    public int maxMastery = 1000;

    @Comment("Authority of the Beast: Saints deal this much less damage to you (0.35 = -35%).")
    public double saintDamageReduction = 0.35D;

    @Comment("Authority of the Beast: Saints take this much more damage from you (0.35 = +35%).")
    public double saintDamageBonus = 0.35D;

    @Comment("Authority of the Beast: count Holy-aligned targets as Saints.")
    public boolean holyAlignmentIsSaint = true;

    @Comment("Authority of the Beast: skill ids whose holders count as Saints.")
    public List<String> saintSkillIds = List.of(
            "trnightmare:saint",
            "trnightmare:sword_saint",
            "trnightmare:metatron",
            "trnightmare:michael",
            "trnightmare:true_hero",
            "trnightmare:saint_chi"
    );

    @Comment("Authority of the Beast: race ids that count as Saints.")
    public List<String> saintRaceIds = List.of(
            "tensura:human_saint",
            "tensura:elf_saint",
            "tensura:dwarf_saint",
            "tensura:hobgoblin_saint",
            "tensura:merfolk_saint",
            "trnightmare:saint_dragon",
            "trnightmare:archangel",
            "trnightmare:lesser_goddess",
            "trnightmare:medium_class_goddess",
            "trnightmare:higher_class_goddess"
    );

    @Comment("Seven Crowns: seconds between crowns while toggled on.")
    public int crownIntervalSeconds = 60;

    @Comment("Seven Crowns: seconds between crowns inside your own Molten Golden Theatre.")
    public int crownIntervalTheatreSeconds = 20;

    @Comment("Seven Crowns: Magicules drained every second for each crown held.")
    public double crownMagiculePerSecond = 150D;

    @Comment("Seven Crowns: a single Holy hit above this share of your max HP knocks off your newest crown (0.1 = 10%).")
    public double crownLossHolyRatio = 0.10D;

    @Comment("Seven Crowns: Pride damage bonus (0.1 = +10%).")
    public double prideDamage = 0.10D;

    @Comment("Seven Crowns: Wrath attack speed bonus (0.15 = +15%).")
    public double wrathAttackSpeed = 0.15D;

    @Comment("Seven Crowns: Envy lifesteal on damage dealt (0.05 = 5%).")
    public double envyLifesteal = 0.05D;

    @Comment("Seven Crowns: Greed magicule regeneration bonus (0.3 = +30%).")
    public double greedRegen = 0.30D;

    @Comment("Seven Crowns: Lust aura radius in blocks.")
    public double lustRadius = 8D;

    @Comment("Seven Crowns: Lust makes enemies below this share of your EP hesitate (0.3 = 30%).")
    public double lustEpRatio = 0.30D;

    @Comment("Seven Crowns: ticks of Slowness and Weakness from Lust.")
    public int lustTicks = 40;

    @Comment("Seven Crowns: Gluttony heals this share of your max HP on each kill (0.1 = 10%).")
    public double gluttonyHeal = 0.10D;

    @Comment("Seven Crowns: Sloth damage reduction (0.15 = -15%).")
    public double slothReduction = 0.15D;

    @Comment("Seven Crowns: Crowned Beast multiplies every crown value by this at seven crowns.")
    public double crownedBeastMultiplier = 2.0D;

    @Comment("Aurea Poculum: share of max HP cut while active (0.5 = -50%).")
    public double poculumHealthCut = 0.5D;

    @Comment("Aurea Poculum: most Sin the Corrupted Grail can hold.")
    public double sinMax = 1000D;

    @Comment("Aurea Poculum: Sin gained per point of damage dealt.")
    public double sinPerDamage = 0.5D;

    @Comment("Aurea Poculum: Sin gained per kill.")
    public double sinPerKill = 50D;

    @Comment("Aurea Poculum: Sin spent by drinking from the Grail.")
    public double grailSinCost = 250D;

    @Comment("Aurea Poculum: Magicules restored by drinking from the Grail.")
    public double grailMagiculeBurst = 20_000D;

    @Comment("Aurea Poculum: seconds the Grail's extra crown lasts.")
    public int grailCrownSeconds = 30;

    @Comment("Aurea Poculum: seconds before the Grail can be drunk from again.")
    public int grailCooldownSeconds = 30;

    @Comment("Aurea Poculum: the Grail's extra crown may go above seven.")
    public boolean grailCrownAboveMax = true;

    @Comment("Draco: reach in blocks.")
    public double dracoRange = 32D;

    @Comment("Draco: damage of each head.")
    public double dracoHeadDamage = 40D;

    @Comment("Draco: ticks between head strikes.")
    public int dracoStrikeIntervalTicks = 4;

    @Comment("Draco: Magicules spent per cast.")
    public double dracoMagiculeCost = 3_000D;

    @Comment("Draco: cooldown in seconds.")
    public int dracoCooldownSeconds = 10;

    @Comment("Draco: head damage multiplier inside Domus Aurea.")
    public double dracoTheatreMultiplier = 1.5D;

    @Comment("Molten Gold: seconds the debuff lasts.")
    public int moltenGoldSeconds = 5;

    @Comment("Molten Gold: Slowness amplifier.")
    public int moltenGoldSlowness = 1;

    @Comment("Molten Gold: healing received is multiplied by this (0.5 = halved).")
    public double moltenGoldHealMultiplier = 0.5D;

    @Comment("Babalon Domus Aurea: seconds to hold before release.")
    public double domusChargeSeconds = 3D;

    @Comment("Babalon Domus Aurea: enemies within this many blocks are pulled in.")
    public double domusRadius = 12D;

    @Comment("Babalon Domus Aurea: crowns needed to cast.")
    public int domusMinCrowns = 5;

    @Comment("Babalon Domus Aurea: Magicules spent per cast.")
    public double domusMagiculeCost = 50_000D;

    @Comment("Babalon Domus Aurea: seconds before the finale.")
    public int domusDurationSeconds = 20;

    @Comment("Babalon Domus Aurea: cooldown in seconds.")
    public int domusCooldownSeconds = 300;

    @Comment("Babalon Domus Aurea: your damage bonus inside the theatre (0.2 = +20%).")
    public double domusDamageBonus = 0.20D;

    @Comment("Babalon Domus Aurea: finale damage per point of stored Sin.")
    public double domusFinaleSinMultiplier = 1.0D;

    @Comment("Babalon Domus Aurea: healing Saints receive inside is multiplied by this (0.5 = halved).")
    public double domusSaintHealMultiplier = 0.5D;

    @Comment("Babalon Domus Aurea: Saints lose this share of their armor and armor toughness inside (0.3 = -30%).")
    public double domusSaintResistanceCut = 0.30D;
}
