/*
 * Groups the Dragon Slayer settings into nine nested sub-configs. Each is held in a public field
 * of the same name and created eagerly, so a freshly built config has no null section. get()
 * returns the instance registered with the ConfigRegistry or, if the lookup yields null, a shared
 * default instance built on first use. Time values mix ticks (20 per second), seconds, minutes and
 * in-game days. Shares are fractions, where 0.5 means 50%.
 */
package com.github.ixrotro.trnightmare.config.mechanic;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

/** Dragon Slayer rules: origins, trees, generations, Dragon Lords, Lacrimas, eating and dragonization. */
public class DragonSlayerConfig extends ManasConfig {

    @Override
    public String getFileName() {
        return "nightmare/mechanic/dragon_slayer";
    }

    /** Default values used when the {@code ConfigRegistry} has no loaded instance of this config. */
    private static final class Fallback {
        /**
         * Built with the no-arg constructor, so it carries only the declared defaults. Because it
         * is one shared object, a write to it is seen by every caller that falls back.
         */
        private static final DragonSlayerConfig INSTANCE = new DragonSlayerConfig();
    }

    /**
     * Returns the registry's instance when one exists. The Fallback holder class is initialized
     * only on the first null lookup, which the JVM does once and thread-safely.
     */
    public static DragonSlayerConfig get() {
        DragonSlayerConfig config = ConfigRegistry.getConfig(DragonSlayerConfig.class);
        return config != null ? config : Fallback.INSTANCE;
    }

    /**
     * Each section field shares its type's simple name. Inside this class, a bare name such as
     * Origin used in an expression resolves to the field, not the nested class. Any static member
     * of these classes would have to be reached through the qualified name, such as
     * DragonSlayerConfig.Origin.
     */
    public Origin Origin = new Origin();
    public Trees Trees = new Trees();
    public Generations Generations = new Generations();
    public DragonLord DragonLord = new DragonLord();
    public MotionSickness MotionSickness = new MotionSickness();
    public DragonSlaying DragonSlaying = new DragonSlaying();
    public Lacrima Lacrima = new Lacrima();
    public Eating Eating = new Eating();
    public Dragonization Dragonization = new Dragonization();

    public static class Dragonization extends ManasSubConfig {

        @Comment("Whether Dragon Slayers slowly turn into dragons from overusing Dragon Force.")
        public boolean enabled = true;

        @Comment("Dragonization gained each second while any Dragon Force is on (the meter runs 0 to 100).")
        public double forceGainPerSecond = 0.25D;

        @Comment("Dragonization lost each second while no Dragon Force is on.")
        public double decayPerSecond = 0.05D;

        @Comment("Dragonization gained for slaying a Dragon Lord.")
        public double lordKillGain = 20.0D;

        @Comment("Meter value where scales start to show.")
        public double stageOne = 50.0D;

        @Comment("Meter value where the scales spread across the body.")
        public double stageTwo = 80.0D;

        @Comment("Seconds the feral burst lasts once the meter is full. Dragon Force can't be turned off meanwhile.")
        public int feralSeconds = 20;

        @Comment("Extra damage dealt during the feral burst (0.5 = +50%).")
        public double feralDamageBonus = 0.5D;

        @Comment("Meter value left after the feral burst ends.")
        public double afterFeral = 60.0D;

        @Comment("Dragonization removed by eating Holy Essence (also ends a feral burst).")
        public double holyEssenceCleanse = 40.0D;

        @Comment("Dragonization removed by eating Elder Essence (also ends a feral burst).")
        public double elderEssenceCleanse = 25.0D;
    }

    public static class Eating extends ManasSubConfig {

        @Comment("Whether Dragon, God and Devil Slayers with their Appetite on eat incoming damage of their own element.")
        public boolean enabled = true;

        @Comment("Share of incoming same-element damage a slayer eats (0.75 = takes 25%).")
        public double eatShare = 0.75D;

        @Comment("Share eaten when the attacker holds an Ultimate skill or an apex slayer school.")
        public double ultimateEatShare = 0.30D;

        @Comment("Magicules restored per point of damage eaten, before the Appetite tree bonus.")
        public double magiculesPerDamage = 20.0D;

        @Comment("Slayers can't eat the magic of another slayer of their own category and element.")
        public boolean sameSchoolInedible = true;

        @Comment("Dragon and Devil Slayers can't eat a God Slayer's magic of their element.")
        public boolean godMagicInedible = true;
    }

    public static class Lacrima extends ManasSubConfig {

        @Comment("Whether holding a Magic Stone while holding a Slayer Roar, Bellow or Rage pours your magicules into the stone. At 0 MP the stone becomes a Lacrima and that element's Slayer magic is sealed inside it. Works for Dragon, God and Devil Slayers.")
        public boolean enabled = true;

        @Comment("Share of max MP drained each tick while pouring (0.025 = from full to empty in 2 seconds).")
        public double drainSharePerTick = 0.025D;

        @Comment("Least MP drained each tick while pouring.")
        public double minDrainPerTick = 500.0D;

        @Comment("Ticks the move must be held with the stone before the seal can finish, so a quick tap never seals anything.")
        public int minHoldTicks = 20;
    }

    public static class MotionSickness extends ManasSubConfig {

        @Comment("Whether Dragon Slayers get sick while riding a vehicle or mount.")
        public boolean enabled = true;

        @Comment("Ticks of riding before the sickness starts (20 ticks = 1 second).")
        public int delayTicks = 60;

        @Comment("Level of Motion Sickness while riding (0 = level I). Each level sways the camera harder and makes retching more frequent.")
        public int amplifier = 0;

        @Comment("Ticks the sickness lingers after dismounting.")
        public int lingerTicks = 40;

        @Comment("Seconds of immunity a player gets from being healed by Troia. 0 = Troia gives none.")
        public int troiaImmunitySeconds = 600;
    }

    public static class DragonSlaying extends ManasSubConfig {

        @Comment("Whether knowing any Dragon Slayer root raises damage against dragons.")
        public boolean enabled = true;

        @Comment("Extra damage against dragons from any source (0.3 = +30%).")
        public double damageBonus = 0.3D;

        @Comment("Extra damage against dragons from Secret Arts and Dragon Slaying Arts, replacing damageBonus (0.6 = +60%). Multiplies with Milky Way's own dragon multiplier.")
        public double secretArtBonus = 0.6D;

        @Comment("Entities always treated as dragons: modid:entity")
        public java.util.List<String> extraDragons = java.util.List.of();

        @Comment("Entities never treated as dragons even if their id contains \"dragon\": modid:entity")
        public java.util.List<String> notDragons = java.util.List.of("tensura:dragon_peacock");
    }

    public static class Origin extends ManasSubConfig {

        @Comment("Ticks a player must spend near a calm Dragon Lord before it teaches them (20 ticks = 1 second, 36000 = 30 minutes).")
        public int kinshipThresholdTicks = 36000;

        @Comment("Whether learning a Dragon Slayer root skill also teaches that element's Roar.")
        public boolean grantRoar = true;

        @Comment("Whether learning a Dragon Slayer root skill also teaches that element's Appetite (Iron has none).")
        public boolean grantAppetite = true;

        @Comment("Whether a player may take a second, compatible Dragon Slayer element (Fire-Lightning, Iron-Shadow, White-Shadow).")
        public boolean allowSecondary = true;

        @Comment("Whether a Slayer Tome or Lacrima is used up when it fails (incompatible element, already known). False = no cost on failure.")
        public boolean consumeOnFailure = false;
    }

    public static class Trees extends ManasSubConfig {

        @Comment("Multiplier on every Dragon Slayer tree cost.")
        public double globalCostMultiplier = 1.0D;

        @Comment("Cost multiplier for every node in the tree of a player's secondary element.")
        public double secondaryCostMultiplier = 1.5D;

        @Comment("Whether Dragon Force is locked in the tree of a player's secondary element.")
        public boolean lockSecondaryDragonForce = true;

        @Comment("Whether the capstone (Secret Art / Milky Way) is locked in the tree of a player's secondary element.")
        public boolean lockSecondaryCapstone = true;
    }

    public static class Generations extends ManasSubConfig {

        @Comment("1st generation (kinship-taught): cost multiplier for Body branch and Dragon Force nodes.")
        public double firstGenBodyCostMultiplier = 0.7D;

        @Comment("2nd generation (lacrima-implanted): whether Body branch tier-1 nodes are unlocked for free when the lacrima is implanted.")
        public boolean secondGenAutoUnlockBody = true;

        @Comment("2nd generation (lacrima-implanted): cost multiplier for the capstone node.")
        public double secondGenCapstoneCostMultiplier = 1.3D;

        @Comment("3rd generation (both): whether the 2nd generation capstone surcharge still applies.")
        public boolean thirdGenKeepsCapstoneSurcharge = true;

        @Comment("3rd generation (both): extra damage on that element's Dragon Slayer spells (0.1 = +10%).")
        public double thirdGenDamageBonus = 0.1D;
    }

    public static class DragonLord extends ManasSubConfig {

        @Comment("Max health of every Dragon Lord.")
        public double maxHealth = 20000.0D;

        @Comment("Armor of every Dragon Lord.")
        public double armor = 40.0D;

        @Comment("Body scale of every Dragon Lord (1 = the size of Veldora's dragon form).")
        public double scale = 1.0D;

        @Comment("Health every Dragon Lord regenerates per second.")
        public double regenPerSecond = 45.0D;

        @Comment("Extra regeneration per different Dragon Lord already slain in the world, as a share of regenPerSecond (0.15 = +15% each).")
        public double regenPerLordSlain = 0.15D;

        @Comment("Max health, armor and damage gained per 1,000,000 EP of the strongest player nearby (0.04 = +4% per million EP).")
        public double statsPerMillionEp = 0.04D;

        @Comment("Radius in blocks the Dragon Lord looks in for the strongest player when scaling its stats.")
        public double epScalingRadius = 64.0D;

        @Comment("Seconds the Arcane Dragon Lord's time stop freezes everyone hostile to it.")
        public int arcaneTimeStopSeconds = 4;

        @Comment("Seconds between the Arcane Dragon Lord's time stops.")
        public int arcaneTimeStopCooldownSeconds = 40;

        @Comment("Radius in blocks of the Arcane Dragon Lord's time stop.")
        public double arcaneTimeStopRadius = 24.0D;

        @Comment("Share of max health (0..1) where the Dragon Lord's second phase begins. Damage cannot push it past this until the phase-change roar is over.")
        public double phaseTwoHealth = 0.5D;

        @Comment("Second phase: multiplier on every action cooldown (lower = attacks come faster).")
        public double phaseTwoPace = 0.6D;

        @Comment("Second phase: multiplier on every attack's damage.")
        public double phaseTwoDamage = 1.25D;

        @Comment("Damage of each breath pulse (a pulse every 4 ticks while it blows).")
        public double breathDamage = 110.0D;

        @Comment("Damage of each of the three wingbeats of the wing gust (the last deals 1.5x).")
        public double gustDamage = 160.0D;

        @Comment("Damage of the flying dive when it slams into the ground.")
        public double diveDamage = 420.0D;

        @Comment("Damage of each claw swipe in the three-swipe combo (the last deals 1.6x).")
        public double clawDamage = 200.0D;

        @Comment("Damage of the tail sweep.")
        public double tailDamage = 300.0D;

        @Comment("Damage of the second-phase Dragon Roar.")
        public double roarDamage = 220.0D;

        @Comment("Extra damage per breath pulse as a share of the victim's max health (0.025 = 2.5%).")
        public double breathHealthShare = 0.025D;

        @Comment("Extra damage per wingbeat as a share of the victim's max health.")
        public double gustHealthShare = 0.04D;

        @Comment("Extra damage of the dive as a share of the victim's max health.")
        public double diveHealthShare = 0.15D;

        @Comment("Extra damage per claw swipe as a share of the victim's max health.")
        public double clawHealthShare = 0.05D;

        @Comment("Extra damage of the tail sweep as a share of the victim's max health.")
        public double tailHealthShare = 0.08D;

        @Comment("Extra damage of the Dragon Roar as a share of the victim's max health.")
        public double roarHealthShare = 0.06D;

        @Comment("Minutes a Dragon Lord stays hostile toward a player (or their tamed and subordinate creatures) after being hurt by them.")
        public double hostileMinutes = 10.0D;

        @Comment("Blocks a Dragon Lord wanders from where it spawned while calm.")
        public double homeRadius = 48.0D;

        @Comment("Radius in blocks within which players near a calm Dragon Lord build kinship.")
        public double kinshipRadius = 32.0D;

        @Comment("In-game days after a Dragon Lord is slain before it can appear again. 0 = slain stays slain forever.")
        public double respawnAfterDays = 0.0D;

        @Comment("Whether Dragon Lords appear naturally.")
        public boolean naturalSpawns = true;

        @Comment("Minutes between natural spawn checks.")
        public double spawnCheckMinutes = 10.0D;

        @Comment("Chance (0..1) that a natural spawn check tries to spawn a Dragon Lord.")
        public double spawnChance = 0.15D;

        @Comment("In-game days the world must have run before the first Dragon Lord can appear naturally.")
        public double minDaysBeforeFirstSpawn = 3.0D;

        @Comment("Closest distance in blocks to any player that a Dragon Lord may spawn at.")
        public double minSpawnDistance = 64.0D;

        @Comment("Farthest distance in blocks from the chosen player that a Dragon Lord may spawn at.")
        public double maxSpawnDistance = 128.0D;

        @Comment("Whether the first appearance of each Dragon Lord is announced to the whole server.")
        public boolean announceFirstSpawn = true;

        @Comment("Extra drops of the Fire Dragon Lord: modid:item,min,max,chance")
        public java.util.List<String> fireDrops = java.util.List.of(
                "tensura:charybdis_scale,3,6,1.0",
                "tensura:element_core_fire,1,2,1.0",
                "mysticism:flame_essence,3,8,0.75",
                "minecraft:blaze_rod,4,8,1.0");

        @Comment("Extra drops of the Lightning Dragon Lord: modid:item,min,max,chance")
        public java.util.List<String> lightningDrops = java.util.List.of(
                "tensura:charybdis_scale,3,6,1.0",
                "tensura:element_core_wind,1,2,1.0",
                "mysticism:lightning_essence,3,8,0.75",
                "minecraft:lightning_rod,1,3,1.0");

        @Comment("Extra drops of the Shadow Dragon Lord: modid:item,min,max,chance")
        public java.util.List<String> shadowDrops = java.util.List.of(
                "tensura:charybdis_scale,3,6,1.0",
                "tensura:element_core_space,1,2,1.0",
                "mysticism:darkness_core,1,2,0.6",
                "minecraft:echo_shard,2,5,1.0");

        @Comment("Extra drops of the White Dragon Lord: modid:item,min,max,chance")
        public java.util.List<String> whiteDrops = java.util.List.of(
                "tensura:charybdis_scale,3,6,1.0",
                "tensura:high_quality_magic_crystal,2,4,1.0",
                "tensura:elemental_essence,2,4,1.0",
                "minecraft:glowstone,4,8,1.0");

        @Comment("Extra drops of the Sky Dragon Lord: modid:item,min,max,chance")
        public java.util.List<String> skyDrops = java.util.List.of(
                "tensura:charybdis_scale,3,6,1.0",
                "tensura:element_core_wind,1,2,1.0",
                "tensura:dragon_peacock_feather,2,4,1.0",
                "minecraft:phantom_membrane,3,6,1.0");

        @Comment("Extra drops of the Iron Dragon Lord: modid:item,min,max,chance")
        public java.util.List<String> ironDrops = java.util.List.of(
                "tensura:armorsaurus_scale,4,8,1.0",
                "tensura:pure_magisteel_ingot,2,4,1.0",
                "tensura:element_core_earth,1,2,1.0",
                "minecraft:iron_block,2,4,1.0");

        @Comment("Extra drops of the Poison Dragon Lord: modid:item,min,max,chance")
        public java.util.List<String> poisonDrops = java.util.List.of(
                "tensura:serpent_scale,4,8,1.0",
                "tensura:spider_fang,3,6,1.0",
                "tensura:element_core_water,1,2,1.0",
                "minecraft:fermented_spider_eye,4,8,1.0");

        @Comment("Extra drops of the Gravity Dragon Lord: modid:item,min,max,chance")
        public java.util.List<String> gravityDrops = java.util.List.of(
                "tensura:pure_magisteel_ingot,2,4,1.0",
                "tensura:element_core_space,1,2,1.0",
                "minecraft:crying_obsidian,4,8,1.0",
                "minecraft:obsidian,8,16,1.0");

        @Comment("Extra drops of the Wood Dragon Lord: modid:item,min,max,chance")
        public java.util.List<String> woodDrops = java.util.List.of(
                "tensura:element_core_earth,1,2,1.0",
                "minecraft:oak_log,16,32,1.0",
                "minecraft:golden_apple,1,2,1.0",
                "minecraft:oak_sapling,4,8,1.0");

        @Comment("How many different Dragon Lords must have been slain before the Arcane Dragon Lord can awaken. It never calms, teaches no kinship, appears only once and drops the world's only Arcane Dragon Lacrima.")
        public int arcaneAfterLordsSlain = 3;

        @Comment("Extra drops of the Arcane Dragon Lord: modid:item,min,max,chance")
        public java.util.List<String> arcaneDrops = java.util.List.of(
                "tensura:charybdis_scale,6,10,1.0",
                "tensura:high_quality_magic_crystal,4,8,1.0",
                "tensura:elemental_essence,4,8,1.0",
                "minecraft:nether_star,1,1,1.0");
    }
}
