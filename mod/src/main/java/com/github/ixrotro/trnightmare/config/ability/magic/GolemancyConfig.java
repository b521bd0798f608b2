/*
 * Holds every tunable for Golemancy: the casting skills (Golem and Doll Creation, Command Golem,
 * Animate Earth, Core Overcharge, Rebuild, Golem Swarm), shared core rules, and base stats for
 * each golem and doll type. fileFor spreads the fields across section files by name prefix. get()
 * returns the ConfigRegistry instance, or a default-valued Fallback when none is registered, so
 * callers can always read a value. Most values multiply together: core tier sets EP, charge
 * capacity and a stat scale, and each archetype adds its own drain multiplier on top of the shared
 * drain rates.
 */
package com.github.ixrotro.trnightmare.config.ability.magic;

import com.github.ixrotro.trnightmare.config.ability.skill.SplitSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.SyncToClient;

/**
 * All tunables for Golemancy, split into one file per concern.
 */
@SyncToClient
public class GolemancyConfig extends SplitSkillConfig {
    /**
     * Lazy holder used when no registered instance exists, so values fall back to the defaults in the fields.
     */
    private static final class Fallback {
        /**
         * The JVM initialises this holder only when INSTANCE is first read, so the fallback object
         * is built only if get() ever finds no registered config. Its values are the field
         * initialisers below.
         */
        private static final GolemancyConfig INSTANCE = new GolemancyConfig();
    }

    /**
     * Prefixes are tested against field names. A field such as coreBaseEp, chargePerTier,
     * followDistance or baseGolemSlots starts with none of them, so it stays in general.
     * dollCreation is listed apart from creation because dollCreationCastSeconds does not begin
     * with "creation".
     */
    @Override
    protected String fileFor(String option) {
        // Each skill and each golem or doll type has its own file.
        return byPrefix(option,
                "general",
                "dollCreation", "doll_creation", "creation", "golem_creation",
                "command", "command_golem", "animateEarth", "animate_earth",
                "overcharge", "core_overcharge",
                "rebuild", "rebuild", "swarm", "golem_swarm",
                "stone", "stone_golem", "magisteel", "magisteel_golem",
                "crystal", "crystal_golem", "earth", "earth_golem",
                "siege", "siege_golem", "sentinel", "sentinel_golem",
                "arch", "arch_doll", "battle", "battle_doll",
                "caster", "caster_doll", "servant", "servant_doll");
    }

    @Override
    public String getFileName() {
        return "nightmare/ability/magic/golemancy";
    }

    public static GolemancyConfig get() {
        GolemancyConfig config = ConfigRegistry.getConfig(GolemancyConfig.class);
        // A null from the registry is replaced here, so callers never need their own null check.
        return config == null ? Fallback.INSTANCE : config;
    }

    // ---------------------------------------------------------------- general

    @Comment("Golem slots: how many golems and dolls one player may have at once before any skill bonus.")
    public int baseGolemSlots = 2;

    // ---------------------------------------------------------------- Golem Creation

    @Comment("Golem Creation: chant time in seconds.")
    public int creationCastSeconds = 5;

    /**
     * Taken per tier, tier 1 costs 2000 magicules and tier 7 costs 14000.
     */
    @Comment("Golem Creation: Magicules spent per core tier (Low Magisteel = tier 1, Hihiirokane = tier 7).")
    public double creationCostPerTier = 2000;

    @Comment("Golem Creation: cooldown in seconds after a golem is made.")
    public int creationCooldownSeconds = 10;

    @Comment("Golem Creation: how far away in blocks the golem body may be.")
    public double creationRange = 6;

    // ---------------------------------------------------------------- Command Golem

    @Comment("Command Golem: Magicules spent per command.")
    public double commandCost = 20;

    @Comment("Command Golem: your golems within this many blocks hear a command.")
    public double commandRadius = 32;

    @Comment("Command Golem: reach in blocks when picking a golem, target or guard point by looking.")
    public double commandRange = 32;

    // ---------------------------------------------------------------- golem cores

    @Comment("Core EP of a tier 1 golem. Each tier above multiplies it by coreEpGrowth.")
    public double coreBaseEp = 2000;

    /**
     * Tier 1 has 2000 EP, tier 2 has 4400 and tier 3 has 9680. By tier 7, 2000 × 2.2^6 comes to
     * about 226760.
     */
    @Comment("EP multiplier per core tier.")
    public double coreEpGrowth = 2.2;

    /**
     * Tier 1 has no bonus, and tier 2 scales by 1.6. A tier 2 Stone Golem's base 120 health
     * becomes 192.
     */
    @Comment("Health, damage and armor grow by this fraction per core tier above the first.")
    public double statScalePerTier = 0.60;

    /**
     * A tier 1 core holds 3000 charge and a tier 7 core holds 21000.
     */
    @Comment("Core Charge capacity per core tier.")
    public double chargePerTier = 3000;

    /**
     * At these rates a full tier 1 core lasts 12000 seconds standing still, but only 1000 seconds
     * in constant combat.
     */
    @Comment("Core Charge drained per second while a golem stands still.")
    public double drainIdlePerSecond = 0.25;

    @Comment("Core Charge drained per second while a golem walks.")
    public double drainActivePerSecond = 1.0;

    @Comment("Core Charge drained per second while a golem fights.")
    public double drainCombatPerSecond = 3.0;

    /**
     * A low crystal restores 10% of a tier 1 core's 3000 capacity, while a high crystal at 4800
     * overfills it.
     */
    @Comment("Core Charge restored by a Low Quality Magic Crystal.")
    public double lowCrystalCharge = 300;

    @Comment("Core Charge restored by a Medium Quality Magic Crystal.")
    public double mediumCrystalCharge = 1200;

    @Comment("Core Charge restored by a High Quality Magic Crystal.")
    public double highCrystalCharge = 4800;

    @Comment("Follow: golems walk back to you when farther than this many blocks.")
    public double followDistance = 6;

    /**
     * Between followDistance (6) and this distance a golem walks back. Past 32 blocks it teleports
     * instead.
     */
    @Comment("Follow: golems teleport to you when farther than this many blocks.")
    public double teleportDistance = 32;

    @Comment("Guard: golems engage hostile mobs within this many blocks of their guard point.")
    public double guardRadius = 16;

    @Comment("Awakening: health and damage multiplier for an awakened (named Hihiirokane) golem.")
    public double awakenedStatMultiplier = 1.5;

    /**
     * At 0.5, an awakened golem drains half as fast: 3.0 per second in combat becomes 1.5.
     */
    @Comment("Awakening: Core Charge drain multiplier for an awakened golem.")
    public double awakenedDrainMultiplier = 0.5;

    // ---------------------------------------------------------------- golem archetypes

    @Comment("Stone Golem: base max health.")
    public double stoneHealth = 120.0;

    @Comment("Stone Golem: base attack damage.")
    public double stoneDamage = 14.0;

    @Comment("Stone Golem: base armor.")
    public double stoneArmor = 8.0;

    /**
     * This scales the shared drain rates. A stone golem in combat drains 3.0 × 0.75 = 2.25 per
     * second.
     */
    @Comment("Stone Golem: Core Charge drain multiplier.")
    public double stoneDrainMultiplier = 0.75;

    @Comment("Magisteel Golem: base max health.")
    public double magisteelHealth = 220.0;

    @Comment("Magisteel Golem: base attack damage before its weapon.")
    public double magisteelDamage = 16.0;

    @Comment("Magisteel Golem: base armor.")
    public double magisteelArmor = 18.0;

    @Comment("Magisteel Golem: Core Charge drain multiplier.")
    public double magisteelDrainMultiplier = 1.0;

    @Comment("Crystal Golem: base max health.")
    public double crystalHealth = 90.0;

    @Comment("Crystal Golem: base attack damage.")
    public double crystalDamage = 8.0;

    @Comment("Crystal Golem: base armor.")
    public double crystalArmor = 6.0;

    @Comment("Crystal Golem: Core Charge drain multiplier (feeding is paid separately).")
    public double crystalDrainMultiplier = 1.0;

    @Comment("Crystal Golem: allies within this many blocks are fed Magicules.")
    public double crystalFeedRadius = 8;

    /**
     * A tier 3 crystal golem gives each ally 120 magicules per pulse. At crystalFeedChargeCost
     * 0.5, that costs 60 Core Charge per ally.
     */
    @Comment("Crystal Golem: Magicules given to each ally per pulse (every 2 seconds), times the core tier.")
    public double crystalFeedMagicule = 40;

    @Comment("Crystal Golem: Core Charge spent per Magicule given.")
    public double crystalFeedChargeCost = 0.5;

    @Comment("Crystal Golem: Ward Pylons of the owner's nation within this many blocks are fed.")
    public double crystalPylonRadius = 16;

    @Comment("Crystal Golem: pylon charge given to each pylon every 10 seconds.")
    public double crystalPylonCharge = 0.25;

    @Comment("Crystal Golem: Core Charge spent per pylon feed.")
    public double crystalPylonChargeCost = 150;

    /**
     * A tier 3 crystal golem drops 2 + 3 = 5 crystals.
     */
    @Comment("Crystal Golem: magic crystals dropped when it shatters, plus one per core tier.")
    public int crystalShatterCrystals = 2;

    // ---------------------------------------------------------------- Doll Creation

    @Comment("Doll Creation: chant time in seconds.")
    public int dollCreationCastSeconds = 6;

    /**
     * Doll cores cost more than golem cores at the same tier: tier 7 comes to 21000 magicules here
     * against 14000 for Golem Creation.
     */
    @Comment("Doll Creation: Magicules spent per core tier (Low Magisteel = tier 1, Hihiirokane = tier 7).")
    public double dollCreationCostPerTier = 3000;

    @Comment("Doll Creation: cooldown in seconds after a doll is made.")
    public int dollCreationCooldownSeconds = 10;

    @Comment("Doll Creation: how far away in blocks the Doll Frame may be.")
    public double dollCreationRange = 6;

    // ---------------------------------------------------------------- doll archetypes

    @Comment("Arch Doll: base max health.")
    public double archHealth = 110.0;

    @Comment("Arch Doll: base attack damage.")
    public double archDamage = 11.0;

    @Comment("Arch Doll: base armor.")
    public double archArmor = 10.0;

    @Comment("Arch Doll: Core Charge drain multiplier.")
    public double archDrainMultiplier = 0.9;

    @Comment("Arch Doll: owned spirit or demon subordinates within this many blocks can be led into it.")
    public double archPossessRadius = 8;

    /**
     * At 1.0 the spirit's full EP is added. At 0.5 a spirit with 10000 EP would add 5000.
     */
    @Comment("Arch Doll: share of the possessing spirit's EP added to the doll's core EP.")
    public double archSpiritEpShare = 1.0;

    /**
     * This turns the base 110 health into 165.
     */
    @Comment("Arch Doll: max health multiplier while possessed.")
    public double archPossessedHealthMultiplier = 1.5;

    @Comment("Arch Doll: extra armor while possessed.")
    public double archPossessedArmorBonus = 6.0;

    @Comment("Arch Doll: seconds between uses of the possessing spirit's skills in combat.")
    public int archSkillCooldownSeconds = 8;

    @Comment("Battle Doll: base max health.")
    public double battleHealth = 90.0;

    @Comment("Battle Doll: base attack damage before its weapon.")
    public double battleDamage = 12.0;

    @Comment("Battle Doll: base armor.")
    public double battleArmor = 8.0;

    @Comment("Battle Doll: movement speed.")
    public double battleSpeed = 0.34;

    @Comment("Battle Doll: Core Charge drain multiplier.")
    public double battleDrainMultiplier = 1.1;

    @Comment("Battle Doll: seconds between dash strikes.")
    public int battleDashCooldownSeconds = 4;

    /**
     * The window runs from 3 to 10 blocks. A value of 3 or less leaves no distance at which a dash
     * can start.
     */
    @Comment("Battle Doll: a dash strike starts when the target is between 3 blocks and this many blocks away.")
    public double battleDashRange = 10;

    /**
     * A dash from the base 12 damage hits for 18, before the weapon is counted.
     */
    @Comment("Battle Doll: damage multiplier of a dash strike.")
    public double battleDashDamageMultiplier = 1.5;

    @Comment("Battle Doll: Core Charge spent per dash strike.")
    public double battleDashChargeCost = 6;

    @Comment("Battle Doll: seconds between uses of its learned battlewill art.")
    public int battleArtCooldownSeconds = 10;

    @Comment("Battle Doll: Core Charge spent each time it uses its battlewill art.")
    public double battleArtChargeCost = 20;

    @Comment("Caster Doll: base max health.")
    public double casterHealth = 70.0;

    @Comment("Caster Doll: base melee damage.")
    public double casterDamage = 4.0;

    @Comment("Caster Doll: base armor.")
    public double casterArmor = 4.0;

    @Comment("Caster Doll: Core Charge drain multiplier.")
    public double casterDrainMultiplier = 1.0;

    /**
     * 40 ticks is one bolt every 2 seconds at 20 ticks per second.
     */
    @Comment("Caster Doll: ticks between spell bolts.")
    public int casterCooldownTicks = 40;

    @Comment("Caster Doll: range in blocks of its spell bolts.")
    public double casterRange = 18;

    /**
     * A tier 3 doll with a tome deals 18 per bolt. Without one, casterNoTomeMultiplier halves that
     * to 9.
     */
    @Comment("Caster Doll: bolt damage per core tier while it holds a tome.")
    public double casterBoltDamage = 6;

    @Comment("Caster Doll: bolt damage multiplier without a tome.")
    public double casterNoTomeMultiplier = 0.5;

    @Comment("Caster Doll: burst radius of a bolt in blocks.")
    public double casterBoltRadius = 1.5;

    @Comment("Caster Doll: Core Charge spent per bolt.")
    public double casterBoltChargeCost = 8;

    @Comment("Servant Doll: base max health.")
    public double servantHealth = 60.0;

    @Comment("Servant Doll: base armor.")
    public double servantArmor = 2.0;

    @Comment("Servant Doll: Core Charge drain multiplier.")
    public double servantDrainMultiplier = 0.5;

    /**
     * This is measured from the guard point, not from the doll. servantWorkRadius is measured from
     * the same point.
     */
    @Comment("Servant Doll: its pantry is the chest or barrel closest to its guard point within this many blocks.")
    public double servantPantryRadius = 4;

    @Comment("Servant Doll: picks up items and tends furnaces within this many blocks of its guard point.")
    public double servantWorkRadius = 12;

    @Comment("Servant Doll: items it can carry before walking back to the pantry.")
    public int servantCarrySlots = 9;

    @Comment("Servant Doll: seconds between furnace rounds.")
    public int servantFurnaceSeconds = 10;

    @Comment("Servant Doll: nation workers of its owner within this many blocks work faster.")
    public double servantMoraleRadius = 10;

    @Comment("Servant Doll: work speed bonus for those workers (0.1 = +10%).")
    public double servantMoraleBonus = 0.10;

    // ---------------------------------------------------------------- siege and sentinel golems

    @Comment("Siege Golem: base max health.")
    public double siegeHealth = 420.0;

    @Comment("Siege Golem: base attack damage.")
    public double siegeDamage = 20.0;

    @Comment("Siege Golem: base armor.")
    public double siegeArmor = 20.0;

    @Comment("Siege Golem: movement speed.")
    public double siegeSpeed = 0.17;

    @Comment("Siege Golem: Core Charge drain multiplier.")
    public double siegeDrainMultiplier = 1.4;

    /**
     * A tier 2 siege golem, with stat scale 1.6, punches with force 6.4.
     */
    @Comment("Siege Golem: siege force of one punch against an enemy nation's blocks, times its core stat scale.")
    public double siegeForce = 4.0;

    /**
     * 30 ticks is 1.5 seconds between punches.
     */
    @Comment("Siege Golem: ticks between wall punches.")
    public int siegePunchTicks = 30;

    @Comment("Sentinel Golem: base max health.")
    public double sentinelHealth = 180.0;

    @Comment("Sentinel Golem: base attack damage.")
    public double sentinelDamage = 15.0;

    @Comment("Sentinel Golem: base armor.")
    public double sentinelArmor = 14.0;

    @Comment("Sentinel Golem: Core Charge drain multiplier.")
    public double sentinelDrainMultiplier = 0.6;

    @Comment("Sentinel Golem: in Guard mode it engages outsiders, raiders and war enemies within this many blocks of its post.")
    public double sentinelGuardRadius = 12;

    /**
     * This adds up per sentinel, so five sentinels guarding posts lower the raid chance by 5%.
     */
    @Comment("Sentinel Golem: raid chance reduction each sentinel adds while it guards a post in its owner's claims (0.01 = 1%).")
    public double sentinelRaidReduction = 0.01;

    // ---------------------------------------------------------------- Animate Earth

    @Comment("Animate Earth: chant time in seconds.")
    public int animateEarthCastSeconds = 1;

    @Comment("Animate Earth: Magicules spent per cast.")
    public double animateEarthCost = 600;

    @Comment("Animate Earth: cooldown in seconds.")
    public int animateEarthCooldownSeconds = 4;

    @Comment("Animate Earth: reach in blocks when picking the ground.")
    public double animateEarthRange = 24;

    @Comment("Animate Earth: seconds an earth golem lasts before it crumbles.")
    public int animateEarthLifeSeconds = 60;

    /**
     * With the default of 2, a third cast removes the oldest earth golem so only two remain.
     */
    @Comment("Animate Earth: earth golems one caster may have at once. Casting past this crumbles the oldest.")
    public int animateEarthMax = 2;

    /**
     * These are flat values. Unlike the core-tiered types, the earth golem section has no drain
     * multiplier.
     */
    @Comment("Earth Golem: max health.")
    public double earthHealth = 40.0;

    @Comment("Earth Golem: attack damage.")
    public double earthDamage = 7.0;

    @Comment("Earth Golem: armor.")
    public double earthArmor = 4.0;

    // ---------------------------------------------------------------- Core Overcharge (golem speeds, then stalls)

    @Comment("Core Overcharge: Magicules spent per cast.")
    public double overchargeCost = 500;

    @Comment("Core Overcharge: cooldown in seconds.")
    public int overchargeCooldownSeconds = 30;

    @Comment("Core Overcharge: seconds the boost lasts.")
    public int overchargeSeconds = 15;

    /**
     * This is a double, unlike the other second counts, so fractional stalls are allowed. With the
     * 15-second boost, one full cycle takes 25 seconds.
     */
    @Comment("Core Overcharge: seconds the golem stalls once the boost ends.")
    public double overchargeStallSeconds = 10;

    /**
     * A movement speed of 0.34 would become 0.51 with this bonus.
     */
    @Comment("Core Overcharge: movement speed bonus (0.5 = +50%).")
    public double overchargeSpeedBonus = 0.5;

    @Comment("Core Overcharge: attack damage bonus (0.75 = +75%).")
    public double overchargeDamageBonus = 0.75;

    // ---------------------------------------------------------------- Rebuild (heal with raw materials, items and Doll Frames)

    @Comment("Rebuild: chant time in seconds.")
    public int rebuildCastSeconds = 2;

    @Comment("Rebuild: Magicules spent per cast.")
    public double rebuildCost = 300;

    @Comment("Rebuild: cooldown in seconds.")
    public int rebuildCooldownSeconds = 3;

    /**
     * Ten matching blocks restore full health. With items at 0.03 it takes 34, since 33 restore
     * only 99%. Two Doll Frames also fill it.
     */
    @Comment("Rebuild: share of max health one matching block restores.")
    public double rebuildBlockHeal = 0.10;

    @Comment("Rebuild: share of max health one matching ingot, crystal or small material restores.")
    public double rebuildItemHeal = 0.03;

    @Comment("Rebuild: share of max health a matching Doll Frame restores.")
    public double rebuildFrameHeal = 0.50;

    // ---------------------------------------------------------------- Golem Swarm

    @Comment("Golem Swarm: Magicules spent per cast.")
    public double swarmCost = 1200;

    @Comment("Golem Swarm: cooldown in seconds.")
    public int swarmCooldownSeconds = 40;

    @Comment("Golem Swarm: seconds the shards swarm before they reform.")
    public int swarmSeconds = 10;

    /**
     * A stone golem's 14 damage gives each shard 4.9.
     */
    @Comment("Golem Swarm: each shard's attack damage as a share of the golem's.")
    public double swarmShardDamageShare = 0.35;

    /**
     * A golem with 120 max health comes back at 30 if every shard is destroyed.
     */
    @Comment("Golem Swarm: share of max health the golem keeps if every shard is destroyed.")
    public double swarmDeathHealth = 0.25;
}
