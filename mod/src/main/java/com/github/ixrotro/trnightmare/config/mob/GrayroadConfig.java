/*
 * Holds Grayroad's tunable numbers as public fields with defaults, each described by a @Comment,
 * and returns the instance ConfigRegistry holds for this class from get(). The fields cover her
 * health and spawning, her hovering movement, tendril lashes and Curses that can strike several
 * targets, and the little demons she sheds. Further groups cover the nest form she spreads into at
 * half health, with eggs that hatch into more demons, and the disguise she takes from a player
 * until enough hits break it. The last group covers the Commandment of Pacifism, whose Stolen Time
 * stacks punish anyone who kills near her.
 */
package com.github.ixrotro.trnightmare.config.mob;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public class GrayroadConfig extends ManasConfig {
    /**
     * Gives this config its own name under the nightmare/mob prefix the other mob configs share.
     */
    @Override public String getFileName() { return "nightmare/mob/grayroad"; }

    /**
     * Asks the registry on each call, with no cached copy kept in this class.
     */
    public static GrayroadConfig get() { return ConfigRegistry.getConfig(GrayroadConfig.class); }

    @Comment("Max health.")
    public double health = 12000.0;
    @Comment("Max spiritual health.")
    public double spiritualHealth = 18000.0;
    @Comment("Health she regenerates every second (doubled when she has not been hurt for 5 seconds).")
    public double regenPerSecond = 25.0;

    @Comment("Whether she spawns naturally in the Nether (every Nether biome).")
    public boolean naturalSpawn = true;
    @Comment("Chance (0..1) a natural spawn attempt in the Nether that picked her goes through. Lower is rarer.")
    public double spawnChance = 0.02;
    @Comment("Whether she also spawns naturally in Tensura's Hell.")
    public boolean hellSpawn = true;
    @Comment("Chance (0..1) a natural spawn attempt in Hell that picked her goes through.")
    public double hellSpawnChance = 0.04;
    @Comment("Whether she also spawns naturally in the Overworld's dark forests, swamps and Deep Dark, at night or out of sight of the sky.")
    public boolean darkSpawn = true;
    @Comment("Chance (0..1) a natural spawn attempt in the Overworld that picked her goes through.")
    public double darkSpawnChance = 0.02;
    @Comment("Natural spawns fail if another Grayroad is within this many blocks. 0 turns the check off.")
    public int spawnSpacing = 256;

    @Comment("How far (blocks) she likes to float from her target.")
    public double hoverDistance = 7.0;
    @Comment("How fast she drifts through the air (blocks per tick).")
    public double flySpeed = 0.32;

    @Comment("Damage of each tendril lash.")
    public double lashDamage = 240.0;
    @Comment("How far (blocks) her tendrils reach.")
    public double lashReach = 6.5;
    @Comment("Most targets one lash can strike.")
    public int lashTargets = 3;
    @Comment("Ticks between lashes.")
    public int lashCooldown = 34;
    @Comment("Her lashes and mimic strikes never land a killing blow (they stop at 1 HP), so her own Commandment of Pacifism cannot touch her. Curses can still kill.")
    public boolean lashSpares = true;

    @Comment("Damage when a Curse lands.")
    public double curseDamage = 120.0;
    @Comment("How far (blocks) she can lay a Curse.")
    public double curseRange = 24.0;
    @Comment("Most targets one Curse can mark.")
    public int curseTargets = 4;
    @Comment("How many ailments each Curse inflicts.")
    public int curseAilments = 2;
    @Comment("Duration (ticks) of the ailments a Curse inflicts. Crippling ones (Paralysis, Fear, Silence) last 60% of this.")
    public int curseTicks = 160;
    @Comment("Ticks between Curses.")
    public int curseCooldown = 140;

    @Comment("How many of her little demons she sheds per Brood.")
    public int broodCount = 3;
    @Comment("Most of her little demons (hatched or still in the egg) she keeps alive at once.")
    public int broodMax = 8;
    @Comment("Ticks between Broods.")
    public int broodCooldown = 420;

    @Comment("Fraction of max health (0..1) at which she first spreads into her nest form.")
    public double nestHealth = 0.5;
    @Comment("Incubating eggs she hangs from her branches each time she nests.")
    public int nestEggs = 6;
    @Comment("How far (blocks) her branches spread out when she nests.")
    public double nestReach = 7.5;
    @Comment("Longest she stays spread out (ticks) before pulling herself back together.")
    public int nestTicks = 600;
    @Comment("Ticks between nests once the first one has happened.")
    public int nestCooldown = 1200;
    @Comment("Damage taken multiplier while spread out in her nest.")
    public double nestDamageTaken = 0.75;
    @Comment("How far (blocks) her branches can lash while she nests.")
    public double nestLashReach = 12.0;

    @Comment("Ticks an egg incubates before it hatches.")
    public int hatchTicks = 300;
    @Comment("Max health of an incubating egg.")
    public double eggHealth = 300.0;
    @Comment("Max health of one of her little demons.")
    public double spawnHealth = 600.0;
    @Comment("Damage one of her little demons deals.")
    public double spawnDamage = 60.0;
    @Comment("Ticks one of her little demons lives before melting back into darkness. 0 makes them last until killed.")
    public int spawnLifeTicks = 1200;

    @Comment("Whether she can take the shape and voice of one of the players fighting her.")
    public boolean mimicEnabled = true;
    @Comment("How long (ticks) a disguise lasts.")
    public int mimicTicks = 240;
    @Comment("Hits it takes to break her disguise early.")
    public int mimicBreakHits = 3;
    @Comment("Damage of her strikes while disguised.")
    public double mimicDamage = 160.0;
    @Comment("Ticks between disguises.")
    public int mimicCooldown = 900;
    @Comment("Damage of the burst of darkness when her disguise breaks.")
    public double revealDamage = 220.0;
    @Comment("Radius (blocks) of that burst.")
    public double revealRadius = 6.0;

    @Comment("Radius (blocks) of the Commandment of Pacifism: anyone who kills within it has their time stolen.")
    public double pacifismRadius = 24.0;
    @Comment("Stacks of Stolen Time that age a killer to death.")
    public int pacifismMaxStacks = 6;
    @Comment("Ticks each stack of Stolen Time lasts.")
    public int pacifismStackTicks = 1200;
    @Comment("Whether creative-mode players are spared by Pacifism.")
    public boolean pacifismSparesCreative = true;
}
