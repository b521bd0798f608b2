/*
 * Holds every Flame Alchemist tunable as a public field with a default value and a @Comment text,
 * with no logic beyond lookup. Callers read values through the static get(), which returns the
 * instance held by ManasCore's ConfigRegistry or, when that lookup gives null, a shared instance
 * built from the field defaults, so it never returns null. Cost, damage, range and cooldown fields
 * are base values, and the multiplier fields are described as scaling them. Units are mixed:
 * fields ending in Ticks count game ticks, and fields ending in Seconds count seconds.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

import java.util.List;

/**
 * Every Flame Alchemist tunable - methods, costs, range, fuel tiers and
 * mastery scaling.
 *
 * <p>Fuel tiers and the wet-glove mode are live in combat: an item's tier decides
 * how strong a method it feeds (stronger fuel, stronger method), and wet gloves
 * block or weaken casting until they dry.
 */
@SyncToClient
public class FlameAlchemistConfig extends ManasConfig {

    /**
     * Holder idiom: the JVM builds INSTANCE only on the first access to this nested class, which
     * happens only when the registry lookup in get() returns null.
     */
    private static final class Fallback {
        private static final FlameAlchemistConfig INSTANCE = new FlameAlchemistConfig();
    }

    @Override
    public String getFileName() {
        return "nightmare/ability/skill/nightmare_unique/flame_alchemist";
    }

    public static FlameAlchemistConfig get() {
        FlameAlchemistConfig config = ConfigRegistry.getConfig(FlameAlchemistConfig.class);
        // A non-null registered config always wins, so the holder's default values matter only
        // when no config is registered.
        return config != null ? config : Fallback.INSTANCE;
    }

    @Comment("Magicules needed to acquire Flame Alchemist.")
    public double magiculeAcquirement = 60000.0;

    /**
     * At Minecraft's 20 ticks per second, 5 ticks is a quarter-second hold.
     */
    @Comment("Ticks the skill key must be held before the radial menu opens. A shorter press snaps the armed method.")
    public int radialHoldTicks = 5;

    /**
     * 10 ticks is half a second of wind-up.
     */
    @Comment("Wind-up ticks between raising the hand and the snap, before the Gate of Truth opens.")
    public int windupTicks = 10;

    /**
     * For example, Flame Pillar's 30 s cooldown becomes 30 × 0.75 = 22.5 s with the Gate open.
     */
    @Comment("Cooldown multiplier once the Gate of Truth is open (0.75 = 25% shorter).")
    public double gateCooldownMultiplier = 0.75;

    /**
     * For example, Flame Pillar's 50000 Magicules become 40000, and Snap Flame's 1500 become 1200.
     */
    @Comment("Magicule cost multiplier once Flame Alchemist is mastered.")
    public double masteredCostMultiplier = 0.8;

    /**
     * Scaled linearly, half mastery gives +25%, so Snap Flame's 80 damage becomes 100, and full
     * mastery gives 120.
     */
    @Comment("Extra damage at full mastery (0.5 = +50%), scaled linearly with mastery.")
    public double masteryDamageBonus = 0.5;

    /**
     * With 0.3, a hit of 80 splits into 24 fire-element damage and 56 generic magic damage.
     */
    @Comment("Share of fire damage dealt as Tensura fire element; the rest is generic magic.")
    public double fireElementShare = 0.3;

    /**
     * Stored as a plain String rather than an enum, and the three names in its comment are the
     * documented values.
     */
    @Comment("Wet glove behaviour: FIZZLE (casts fail while wet), PENALTY (casts deal reduced damage while wet) or OFF.")
    public String wetMode = "FIZZLE";

    /**
     * In PENALTY mode a wet Snap Flame of 80 damage lands for 80 × 0.5 = 40.
     */
    @Comment("Damage multiplier while wet when wetMode is PENALTY.")
    public double wetPenaltyMultiplier = 0.5;

    @Comment("Seconds for wet gloves to dry once out of water and rain.")
    public double drySeconds = 10.0;

    /**
     * Mastered drying takes 10 × 0.6 = 6 seconds.
     */
    @Comment("Drying time multiplier once Flame Alchemist is mastered.")
    public double masteredDryMultiplier = 0.6;

    @Comment("Cooldown in seconds after a fizzled snap.")
    public double fizzleCooldownSeconds = 1.0;

    @Comment("Radius around a water splash potion impact that soaks the gloves.")
    public double splashRadius = 4.0;

    @Comment("Place real temporary fire blocks on terrain. When false, flames are visual only (damage still applies).")
    public boolean terrainFire = true;

    @Comment("Require the mobGriefing game rule for temporary fire blocks.")
    public boolean respectMobGriefing = false;

    /**
     * Each entry is an id, then '=' and a multiplier, then an optional tier name and an optional
     * tint, with fields separated by commas. Entries with two parts, such as stick or coal, carry
     * no tint. The planks entry shows the '#' tag form. The highest default multiplier is 2.0, on
     * the fire element core.
     */
    @Comment("Fuel tiers: item=multiplier[,tier name[,#RRGGBB flame tint]]. Use #namespace:tag for item tags. Missing items are skipped.")
    public List<String> fuelTiers = List.of(
            "minecraft:stick=1.05,Kindling",
            "#minecraft:planks=1.05,Kindling",
            "minecraft:coal=1.15,Coal",
            "minecraft:charcoal=1.15,Charcoal",
            "minecraft:coal_block=1.35,Coal Block",
            "minecraft:blaze_powder=1.30,Blaze Powder,#FFE14A",
            "minecraft:fire_charge=1.40,Fire Charge,#FFB347",
            "minecraft:magma_cream=1.35,Magma Cream,#FF6A2A",
            "minecraft:blaze_rod=1.50,Blaze Rod,#FFE14A",
            "minecraft:lava_bucket=1.75,Lava,#FF3A1A",
            "tensura:element_core_fire=2.0,Fire Element Core,#CFE8FF",
            "tensura:fire_elemental_shard=1.8,Fire Elemental Shard,#CFE8FF",
            "tensura:black_fire_charge=1.5,Black Fire Charge,#FFB347",
            "tensura:magic_ore=1.6,Magic Ore,#CFE8FF",
            "tensura:high_quality_magic_crystal=1.6,Magic Crystal,#CFE8FF");

    /**
     * Gives a multiplier to items that have a burn time but appear in no tier.
     */
    @Comment("Let any other item with a furnace burn time act as fuel, with a multiplier derived from its burn time.")
    public boolean fuelBurnTimeFallback = true;

    @Comment("Let the Auto fuel modes pick burn-time fallback items too (otherwise only listed tiers, to protect chests, tools and so on).")
    public boolean fuelBurnTimeInAuto = false;

    /**
     * By the formula in the comment, a burn time of 1600 gives 1 + 1600 / 16000 = 1.1.
     */
    @Comment("Burn-time fallback multiplier = 1 + burnTime / divisor.")
    public double fuelBurnTimeDivisor = 16000.0;

    /**
     * With divisor 16000, the 1.3 cap is reached at a burn time of 4800 and above.
     */
    @Comment("Cap on the burn-time fallback multiplier.")
    public double fuelBurnTimeCap = 1.3;

    /**
     * Lava's 1.75 has a bonus of 0.75, and 0.75 × 0.25 = 0.1875, so a radius of 5 becomes about
     * 5.94.
     */
    @Comment("Share of the fuel bonus also applied to radius and duration (0.25 = a x1.4 fuel gives +10% radius and duration).")
    public double fuelAreaShare = 0.25;

    /**
     * Radius 5 gives 25 × 0.03 = 0.75 items, so massFuelMin's 2 applies. Radius 14 gives 196 ×
     * 0.03 = 5.88 items.
     */
    @Comment("Mass-ring fuel items consumed per square block of area (radius squared).")
    public double massFuelPerSquareBlock = 0.03;

    @Comment("Minimum fuel items a Mass-ring method consumes.")
    public int massFuelMin = 2;

    /**
     * Each method below has its own group of range, size, damage, Magicule cost and cooldown
     * fields, and size fields are in blocks.
     */
    @Comment("Snap Flame range.")
    public double snapRange = 32.0;

    @Comment("Snap Flame burst radius.")
    public double snapRadius = 2.5;

    @Comment("Snap Flame damage.")
    public double snapDamage = 80.0;

    @Comment("Snap Flame Magicule cost.")
    public double snapMagicules = 1500.0;

    @Comment("Snap Flame cooldown in seconds.")
    public double snapCooldownSeconds = 1.0;

    @Comment("Seconds the scorched ground under a Snap Flame keeps burning.")
    public double snapFireSeconds = 3.0;

    @Comment("Flame Lance length.")
    public double lanceLength = 20.0;

    @Comment("Flame Lance hit width.")
    public double lanceWidth = 1.2;

    @Comment("Flame Lance damage per target.")
    public double lanceDamage = 90.0;

    @Comment("Flame Lance Magicule cost.")
    public double lanceMagicules = 4000.0;

    @Comment("Flame Lance cooldown in seconds.")
    public double lanceCooldownSeconds = 4.0;

    @Comment("Seconds the fire left along a Flame Lance keeps burning.")
    public double lanceFireSeconds = 3.0;

    @Comment("Burning Point lock range.")
    public double burningRange = 40.0;

    /**
     * 10 ticks is half a second.
     */
    @Comment("Ticks between the lock and the ignition.")
    public int burningDelayTicks = 10;

    @Comment("Burning Point damage (cannot be dodged).")
    public double burningDamage = 140.0;

    @Comment("Burning Point Magicule cost.")
    public double burningMagicules = 6000.0;

    @Comment("Burning Point cooldown in seconds.")
    public double burningCooldownSeconds = 6.0;

    @Comment("Fire Wall placement range.")
    public double wallRange = 24.0;

    /**
     * An int, unlike the double height, so the width is a whole number of blocks.
     */
    @Comment("Fire Wall width in blocks.")
    public int wallWidth = 7;

    @Comment("Fire Wall hit height.")
    public double wallHeight = 3.0;

    @Comment("Fire Wall duration in seconds.")
    public double wallSeconds = 8.0;

    /**
     * A target that stays in the wall for all 8 seconds takes up to 25 × 8 = 200 damage before
     * multipliers.
     */
    @Comment("Fire Wall damage per second.")
    public double wallDps = 25.0;

    @Comment("Fire Wall Magicule cost.")
    public double wallMagicules = 5000.0;

    @Comment("Fire Wall cooldown in seconds.")
    public double wallCooldownSeconds = 10.0;

    @Comment("Flame Ring radius.")
    public double ringRadius = 5.0;

    @Comment("Flame Ring duration in seconds.")
    public double ringSeconds = 6.0;

    /**
     * Over 6 seconds a target held in the flames takes up to 20 × 6 = 120 damage before
     * multipliers.
     */
    @Comment("Flame Ring damage per second to enemies in the flames.")
    public double ringDps = 20.0;

    @Comment("Flame Ring push strength on enemies inside or crossing it.")
    public double ringPush = 0.7;

    @Comment("Flame Ring Magicule cost.")
    public double ringMagicules = 6000.0;

    @Comment("Flame Ring cooldown in seconds.")
    public double ringCooldownSeconds = 12.0;

    @Comment("Detonation mark range.")
    public double detonationRange = 32.0;

    /**
     * 3 seconds is 60 ticks.
     */
    @Comment("Seconds before a mark detonates on its own.")
    public double detonationFuseSeconds = 3.0;

    @Comment("Detonation damage.")
    public double detonationDamage = 200.0;

    @Comment("Detonation radius.")
    public double detonationRadius = 4.0;

    @Comment("Detonation Magicule cost.")
    public double detonationMagicules = 10000.0;

    @Comment("Detonation cooldown in seconds.")
    public double detonationCooldownSeconds = 8.0;

    @Comment("Oxygen Deprivation range.")
    public double oxygenRange = 24.0;

    @Comment("Oxygen Deprivation duration in seconds.")
    public double oxygenSeconds = 5.0;

    /**
     * Over the full 5 seconds this comes to 5 × 30 = 150 damage before multipliers.
     */
    @Comment("Oxygen Deprivation damage per second.")
    public double oxygenDps = 30.0;

    @Comment("Oxygen Deprivation Magicule cost.")
    public double oxygenMagicules = 12000.0;

    @Comment("Oxygen Deprivation cooldown in seconds.")
    public double oxygenCooldownSeconds = 15.0;

    @Comment("When true the target is Silenced (no casting); when false it gets Magic Interference (slowed casting).")
    public boolean oxygenSilence = false;

    /**
     * Amplifiers count from 0, so the default 1 means Slowness II.
     */
    @Comment("Slowness amplifier applied while the air is stripped (-1 to disable).")
    public int oxygenSlowness = 1;

    @Comment("Combustion Shield duration in seconds.")
    public double shieldSeconds = 4.0;

    @Comment("Combustion Shield reach.")
    public double shieldRange = 7.0;

    /**
     * A 140-degree arc spans 70 degrees on each side of its centre line.
     */
    @Comment("Combustion Shield frontal arc in degrees.")
    public double shieldArcDegrees = 140.0;

    @Comment("Combustion Shield Magicule cost.")
    public double shieldMagicules = 8000.0;

    @Comment("Combustion Shield cooldown in seconds.")
    public double shieldCooldownSeconds = 12.0;

    @Comment("Flame Pillar range.")
    public double pillarRange = 48.0;

    @Comment("Flame Pillar radius.")
    public double pillarRadius = 3.0;

    @Comment("Flame Pillar height.")
    public double pillarHeight = 20.0;

    /**
     * 10 ticks is half a second between the ring and the eruption.
     */
    @Comment("Ticks between the pillar's ground ring and the eruption.")
    public int pillarDelayTicks = 10;

    @Comment("Flame Pillar damage.")
    public double pillarDamage = 500.0;

    @Comment("Flame Pillar Magicule cost.")
    public double pillarMagicules = 50000.0;

    @Comment("Flame Pillar cooldown in seconds.")
    public double pillarCooldownSeconds = 30.0;

    @Comment("Seconds the ring of fire left by a Flame Pillar keeps burning.")
    public double pillarFireSeconds = 4.0;

    @Comment("Mass Incineration range.")
    public double stormRange = 48.0;

    @Comment("Mass Incineration radius.")
    public double stormRadius = 14.0;

    @Comment("Mass Incineration duration in seconds.")
    public double stormSeconds = 5.0;

    /**
     * Over the full 5 seconds this comes to 60 × 5 = 300 damage per target before multipliers.
     */
    @Comment("Mass Incineration damage per second.")
    public double stormDps = 60.0;

    @Comment("Mass Incineration Magicule cost.")
    public double stormMagicules = 60000.0;

    @Comment("Mass Incineration cooldown in seconds.")
    public double stormCooldownSeconds = 60.0;

    /**
     * A 14-block radius covers about π × 196 ≈ 616 columns, and 0.3 of those is about 185 fires,
     * below the 400 cap.
     */
    @Comment("Share of ground columns inside the firestorm that catch real temporary fire.")
    public double stormFireDensity = 0.3;

    /**
     * Bounds the fire count when a large radius or density would otherwise place more blocks.
     */
    @Comment("Most temporary fire blocks a single Mass Incineration may place.")
    public int stormFireMax = 400;

    @Comment("Blind Snap search cone (degrees) for sensed targets behind cover.")
    public double blindSnapConeDegrees = 20.0;

    @Comment("Blind Snap cannot find targets whose presence concealment beats the caster's presence sense.")
    public boolean blindSnapRespectConcealment = true;
}
