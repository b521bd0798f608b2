/*
 * Holds the tunable numbers and switches for the labyrinth: mob scaling by floor, traps, parkour
 * and drop arenas, the Sigil and keys, vaults, per-floor dungeon modifiers, and the rules players
 * live under inside. Each setting is a public field whose initializer is its default and whose
 * @Comment annotation describes it. The class has no logic beyond naming its file and a static
 * accessor that fetches the instance held by ManasCore's ConfigRegistry.
 */
package com.github.ixrotro.trnightmare.config.world;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;

import java.util.List;

public class LabyrinthConfig extends ManasConfig {
    @Override
    public String getFileName() {
        // The name contains slashes, so it reads as a path of nested folders rather than a flat
        // file name.
        return "nightmare/world/labyrinth";
    }

    /**
     * Looks up the registered instance by its class.
     */
    public static LabyrinthConfig get() {
        // Reading settings through this accessor matters because a plain new LabyrinthConfig()
        // would only carry the field initializers below.
        return ConfigRegistry.getConfig(LabyrinthConfig.class);
    }

    /**
     * Written as a fraction, not a percent: going by the annotation, floor 4 adds 4 × 0.15 = 0.60,
     * which is 60% of base health.
     */
    @Comment("Max health added per floor, as a share of the mob's base health (0.15 = +15% per floor).")
    public double healthPerFloor = 0.15;

    @Comment("Attack damage added per floor, as a share of the mob's base damage.")
    public double damagePerFloor = 0.10;

    @Comment("Flat armor added per floor.")
    public double armorPerFloor = 1.5;

    /**
     * At 0.05 a floor, twenty floors are needed to reach the cap of 1; floor 10 reaches 0.5.
     */
    @Comment("Knockback resistance added per floor (total is capped at 1).")
    public double knockbackResistancePerFloor = 0.05;

    @Comment("Movement speed added per floor, as a share of base speed.")
    public double speedPerFloor = 0.015;

    /**
     * With speedPerFloor at 0.015, the 0.30 cap is reached at floor 20, so floor 10's 0.15 stays
     * under it.
     */
    @Comment("Cap on the movement speed bonus.")
    public double speedCap = 0.30;

    /**
     * At 2.0, a floor-5 guardian scales like floor 10, giving it 10 × 0.15 = +150% health before
     * guardianHealthMultiplier, whose 1.0 default leaves that unchanged.
     */
    @Comment("Guardians scale as if they were this many times deeper.")
    public double guardianScale = 2.0;

    @Comment("Extra max health multiplier for guardians, applied after the floor scaling.")
    public double guardianHealthMultiplier = 1.0;

    @Comment("Extra attack damage multiplier for guardians, applied after the floor scaling.")
    public double guardianDamageMultiplier = 1.0;

    @Comment("Whether deep floors give mobs Resistance, Strengthen, Regeneration and Fire Resistance.")
    public boolean depthEffects = true;

    @Comment("Chance a hall gets hidden trap tiles, before the per-tier bonus.")
    public double trapChance = 0.50;

    /**
     * Ten tiers of bonus lift the default 0.50 to 1.00.
     */
    @Comment("Trap chance added per tier.")
    public double trapChancePerTier = 0.05;

    @Comment("Trap damage before the per-floor bonus.")
    public double trapDamage = 15;

    /**
     * A floor-3 trap at these defaults deals 15 + 3 × 20 = 75.
     */
    @Comment("Trap damage added per floor.")
    public double trapDamagePerFloor = 20;

    @Comment("Trap tiles placed in a trapped hall, before the random bonus (newly generated labyrinths only).")
    public int trapsPerHall = 2;

    /**
     * With trapsPerHall at 2, a trapped hall gets between 2 and 4 tiles.
     */
    @Comment("Up to this many extra trap tiles may be added to a trapped hall.")
    public int trapsPerHallBonus = 2;

    @Comment("Ticks a player is immune to further traps after one springs on them. Keep this longer than trapControlTicks"
            + " so control effects can't chain.")
    public int trapCooldownTicks = 160;

    @Comment("Longest a trap may paralyse, petrify or web a player, in ticks.")
    public int trapControlTicks = 50;

    @Comment("Ticks between stepping on an Arrow Volley tile and the arrows firing.")
    public int arrowVolleyDelayTicks = 8;

    @Comment("Arrow Volley arrow damage before the per-floor bonus.")
    public double arrowVolleyDamage = 3;

    @Comment("Arrow Volley arrow damage added per floor.")
    public double arrowVolleyDamagePerFloor = 0.6;

    @Comment("Chance each floor gets a parkour gauntlet hall (newly generated labyrinths only).")
    public double parkourChance = 0.50;

    @Comment("Ticks a crumbling platform holds after being stepped on before it falls.")
    public int crumbleDelayTicks = 12;

    @Comment("Ticks before a fallen crumbling platform reforms.")
    public int crumbleRestoreTicks = 80;

    @Comment("Chance each of floors 1-8 gets a drop-floor hall over a sealed arena (newly generated labyrinths only).")
    public double dropArenaChance = 0.35;

    @Comment("Fewest waves a drop arena spawns.")
    public int arenaMinWaves = 1;

    /**
     * Nothing here checks that arenaMinWaves stays at or under this value.
     */
    @Comment("Most waves a drop arena spawns.")
    public int arenaMaxWaves = 3;

    @Comment("Mobs in each arena wave, before the per-tier bonus.")
    public int arenaMobsPerWave = 2;

    /**
     * This is a double added to the int arenaMobsPerWave, so counts can be fractional: tier 3
     * gives 2 + 1.5 = 3.5, and any rounding is left to the reader of these fields.
     */
    @Comment("Extra mobs per wave for every tier (two floors).")
    public double arenaMobsPerTier = 0.5;

    /**
     * 60 ticks is 3 seconds. Watch the units nearby: fields ending in Ticks count game ticks,
     * while those ending in Seconds count seconds.
     */
    @Comment("Ticks between an arena wave dying and the next one arriving.")
    public int arenaWaveDelayTicks = 60;

    @Comment("Seconds after a drop before the arena's exit unseals even if the waves still live, so"
            + " nobody is trapped for good.")
    public int arenaEscapeSeconds = 150;

    @Comment("Seconds an active arena with nobody inside waits before resetting.")
    public int arenaEmptyResetSeconds = 30;

    @Comment("Whether players get a Labyrinth Sigil on entering a labyrinth without one.")
    public boolean sigilAutoGive = true;

    @Comment("Whether players get the Labyrinth Journal (needs Patchouli) the first time they enter a labyrinth.")
    public boolean journalAutoGive = true;

    @Comment("How close (in blocks) a player must be to a labyrinth to use its Sigil.")
    public int sigilRange = 512;

    @Comment("Seconds the Sigil channels before teleporting. Taking damage cancels it.")
    public int sigilChannelSeconds = 3;

    /**
     * Measured in seconds like sigilChannelSeconds, not in ticks like the trap timers: 180 is
     * three minutes.
     */
    @Comment("Seconds before the Sigil can be used again after a teleport.")
    public int sigilCooldownSeconds = 180;

    @Comment("Chance a labyrinth mob drops a Labyrinth Key, before the per-floor bonus."
            + " Guardians always drop one.")
    public double keyDropChance = 0.04;

    /**
     * A floor-6 mob drops a key with chance 0.04 + 6 × 0.01 = 0.10.
     */
    @Comment("Key drop chance added per floor.")
    public double keyDropChancePerFloor = 0.01;

    @Comment("Chance a one-door vault is hidden behind a Labyrinth Wall (newly generated labyrinths only).")
    public double secretVaultChance = 0.35;

    @Comment("Chance a one-door vault is sealed and needs a Labyrinth Key (newly generated labyrinths only).")
    public double sealedVaultChance = 0.30;

    @Comment("Whether the floor-10 guardian chest and Forge vaults can hold character outfits.")
    public boolean outfitLoot = true;

    @Comment("Whether labyrinth floors roll dungeon modifiers. Each floor's modifiers are rolled once"
            + " per labyrinth from the world seed and kept.")
    public boolean modifiersEnabled = true;

    @Comment("Fewest modifiers each floor rolls, floors 1 to 10 in order.")
    public List<? extends Number> modifierMinCount = List.of(0, 0, 1, 1, 1, 1, 2, 2, 2, 2);

    @Comment("Most modifiers each floor rolls, floors 1 to 10 in order.")
    public List<? extends Number> modifierMaxCount = List.of(1, 1, 2, 2, 2, 2, 3, 3, 3, 3);

    @Comment("Roll weight of Magicule Drought (0 disables it).")
    public int magiculeDroughtWeight = 10;

    @Comment("Shallowest floor Magicule Drought can appear on.")
    public int magiculeDroughtMinFloor = 1;

    @Comment("Roll weight of Battlewill Lock (0 disables it). A floor never rolls more than one of the three locks.")
    public int battlewillLockWeight = 6;

    @Comment("Shallowest floor Battlewill Lock can appear on.")
    public int battlewillLockMinFloor = 3;

    @Comment("Roll weight of Magic Lock (0 disables it).")
    public int magicLockWeight = 6;

    @Comment("Shallowest floor Magic Lock can appear on.")
    public int magicLockMinFloor = 3;

    @Comment("Roll weight of Skill Lock (0 disables it).")
    public int skillLockWeight = 6;

    @Comment("Shallowest floor Skill Lock can appear on.")
    public int skillLockMinFloor = 3;

    @Comment("Roll weight of Engrave Lock (0 disables it).")
    public int engraveLockWeight = 6;

    @Comment("Shallowest floor Engrave Lock can appear on.")
    public int engraveLockMinFloor = 4;

    @Comment("Roll weight of Sealed Skills (0 disables it).")
    public int sealedSkillsWeight = 8;

    @Comment("Shallowest floor Sealed Skills can appear on.")
    public int sealedSkillsMinFloor = 2;

    @Comment("Roll weight of Hunted (0 disables it).")
    public int huntedWeight = 7;

    @Comment("Shallowest floor Hunted can appear on.")
    public int huntedMinFloor = 3;

    @Comment("Roll weight of Time Limit (0 disables it).")
    public int timeLimitWeight = 7;

    @Comment("Shallowest floor Time Limit can appear on.")
    public int timeLimitMinFloor = 2;

    @Comment("Magicule regeneration multiplier under Magicule Drought (0.5 = half regeneration).")
    public double droughtRegenMultiplier = 0.5;

    @Comment("Skills Sealed Skills may seal. Use skill ids (tensura:spatial_motion) or skill tags"
            + " (#namespace:tag).")
    public List<String> sealedSkillPool = List.of(
            "tensura:spatial_motion", "tensura:shadow_motion",
            "tensura:spatial_domination", "tensura:spatial_manipulation", "tensura:gravity_flight",
            "tensura:hydraulic_propulsion",
            "tensura:multilayer_barrier", "tensura:ranged_barrier",
            "tensura:self_regeneration", "tensura:ultraspeed_regeneration", "tensura:infinite_regeneration",
            "tensura:body_double",
            "tensura:thought_acceleration", "tensura:ultra_instinct",
            "tensura:universal_perception", "tensura:all_seeing_eye",
            "tensura:magic_sense", "tensura:danger_sense",
            "tensura:reflector", "tensura:traveler",
            "tensura:unyielding");

    @Comment("Fewest owned skills Sealed Skills seals.")
    public int sealedSkillMin = 1;

    @Comment("Most owned skills Sealed Skills seals.")
    public int sealedSkillMax = 3;

    @Comment("Seconds on a Hunted floor before the first hunter arrives.")
    public int hunterFirstSeconds = 45;

    @Comment("Seconds between hunters arriving, and before a slain hunter returns.")
    public int hunterIntervalSeconds = 150;

    @Comment("Every this many seconds spent on a Hunted floor allows one more hunter at once.")
    public int hunterEscalateSeconds = 240;

    @Comment("Most hunters chasing one player at once.")
    public int hunterMax = 3;

    @Comment("Extra max health multiplier for hunters, on top of guardian scaling.")
    public double hunterHealthMultiplier = 2.0;

    @Comment("Extra attack damage multiplier for hunters, on top of guardian scaling.")
    public double hunterDamageMultiplier = 1.5;

    @Comment("Seconds a player may spend on a Time Limit floor, before the per-floor bonus."
            + " The clock only runs while on that floor and clears on reaching a deeper floor.")
    public int timeLimitSeconds = 480;

    @Comment("Seconds added to the time limit per floor.")
    public int timeLimitPerFloorSeconds = 30;

    @Comment("Bonus vault rolls per point of modifier severity when a player first descends past a floor"
            + " (0 disables the bonus). Locks, Engrave Lock and Hunted count 2, the rest 1.")
    public double rewardRollsPerSeverity = 0.5;

    @Comment("Most bonus vault rolls one floor can give.")
    public int rewardMaxRolls = 3;

    @Comment("Whether guardians that respawn after a Time Limit reset drop a Labyrinth Key again.")
    public boolean respawnedGuardiansDropKeys = false;

    @Comment("The rules below apply inside an unconquered labyrinth, entrance shaft included."
            + " Creative and spectator players are exempt, and every rule lifts once all five guardians"
            + " of that labyrinth have fallen."
            + " Whether players are blocked from teleporting into, within or out of a labyrinth (ender pearls,"
            + " chorus fruit, skills, spells, non-op commands). The Labyrinth Sigil and Spatial Warp traps"
            + " still work.")
    public boolean blockTeleportation = true;

    @Comment("Teleports shorter than this many blocks are allowed, so movement corrections and tiny nudges still work.")
    public double teleportMinDistance = 1;

    @Comment("Whether players are blocked from placing blocks and fluids, including blocks placed by their skills.")
    public boolean blockPlacement = true;

    @Comment("Whether players are blocked from creating entities: spawn eggs, boats, minecarts, armor stands,"
            + " item frames, summons, clones and other skill-made creatures. Projectiles, dropped items and"
            + " experience still work.")
    public boolean blockEntityCreation = true;

    @Comment("Entity ids (minecraft:boat) or entity tags (#namespace:tag) players may still create.")
    public List<String> allowedPlayerEntities = List.of();

    @Comment("Whether players riding anything (or mounting anything) inside a labyrinth are sent back to"
            + " its surface entrance, mount included.")
    public boolean ejectMounted = true;

    @Comment("Whether barrier skills are disabled and active barriers are stripped on entry.")
    public boolean blockBarriers = true;

    @Comment("A skill whose id contains any of these words counts as a barrier skill.")
    public List<String> barrierSkillKeywords = List.of("barrier");

    @Comment("Extra barrier skills, as skill ids (namespace:skill) or skill tags (#namespace:tag).")
    public List<String> extraBarrierSkills = List.of();

    @Comment("Whether nullification skills grant nothing inside.")
    public boolean disableNullifications = true;

    @Comment("Whether resistance skills grant nothing inside."
            + " Only applies while the nightmareCombatRebalance gamerule is off.")
    public boolean disableResistances = true;

    @Comment("Whether all flight is disabled for non-creative players: creative-style flight, elytra gliding, wings and flight forms.")
    public boolean blockFlight = true;

    @Comment("Flight skills disabled inside, as skill ids (namespace:skill) or skill tags (#namespace:tag).")
    public List<String> flightSkills = List.of("tensura:gravity_flight");

    @Comment("Whether healing is restricted to natural food regeneration and Tensura's Self-Regeneration.")
    public boolean restrictHealing = true;

    @Comment("Ticks between repeats of the same blocked-action message.")
    public int ruleMessageCooldownTicks = 40;
}
