/*
 * Holds Drole's tunable numbers as public fields with defaults, each with a @Comment describing
 * its meaning. Other code gets the single instance through get(), which asks ConfigRegistry for
 * the object registered under this class, and then reads fields directly. Fields are grouped by
 * feature: health and regeneration, natural spawning, each attack with its own tick cooldown, the
 * Earth Connection dance, the Earthbound phase and its labyrinth, then the Magical Eye and the
 * Commandment of Patience. The class has no logic beyond the name and the lookup.
 */
package com.github.ixrotro.trnightmare.config.mob;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public class DroleConfig extends ManasConfig {
    /**
     * Every mob config in this package returns its own name under the shared nightmare/mob prefix.
     */
    @Override public String getFileName() { return "nightmare/mob/drole"; }

    /**
     * Looks the instance up by class on each call instead of caching it, so callers always get
     * whatever object the registry holds at that moment.
     */
    public static DroleConfig get() { return ConfigRegistry.getConfig(DroleConfig.class); }

    @Comment("Max health.")
    public double health = 18000.0;
    @Comment("Max spiritual health.")
    public double spiritualHealth = 24000.0;
    /**
     * At the default 40 per second, climbing from empty to the full 18000 takes 450 seconds, or
     * 225 seconds at the doubled rate.
     */
    @Comment("Health he regenerates every second (doubled when he has not been hurt for 5 seconds).")
    public double regenPerSecond = 40.0;

    @Comment("Whether he spawns naturally in the Nether (every Nether biome).")
    public boolean naturalSpawn = true;
    /**
     * A chance of 0.015 lets through about one attempt in 67 (1 / 0.015 ≈ 66.7).
     */
    @Comment("Chance (0..1) a natural spawn attempt in the Nether that picked him goes through. Lower is rarer.")
    public double spawnChance = 0.015;
    @Comment("Whether he also spawns naturally in Tensura's Hell.")
    public boolean hellSpawn = true;
    @Comment("Chance (0..1) a natural spawn attempt in Hell that picked him goes through.")
    public double hellSpawnChance = 0.03;
    @Comment("Whether he also spawns naturally in the Overworld's badlands, deserts and stony peaks, day or night.")
    public boolean wildSpawn = true;
    @Comment("Chance (0..1) a natural spawn attempt in the Overworld that picked him goes through.")
    public double wildSpawnChance = 0.015;
    /**
     * The default of 256 blocks is 16 chunks of 16 blocks each.
     */
    @Comment("Natural spawns fail if another Drole is within this many blocks. 0 turns the check off.")
    public int spawnSpacing = 256;

    @Comment("Damage of his two-fisted overhead slam.")
    public double slamDamage = 580.0;
    @Comment("Reach (blocks) of the slam in front of him.")
    public double slamReach = 5.0;
    @Comment("Ticks between slams.")
    public int slamCooldown = 30;

    @Comment("Damage of each punch in his four-armed flurry.")
    public double flurryDamage = 240.0;
    @Comment("Ticks between flurries.")
    public int flurryCooldown = 140;

    @Comment("Damage when Ground's two giant hands clap shut.")
    public double handsDamage = 900.0;
    @Comment("Radius (blocks) the giant hands sweep up around their target.")
    public double handsRadius = 6.0;
    /**
     * The default 40 ticks is a 2 second hold, and the 320 tick cooldown below is 16 seconds.
     */
    @Comment("Ticks the giant hands hold whoever they catch.")
    public int handsHoldTicks = 40;
    @Comment("Ticks between giant hands.")
    public int handsCooldown = 320;

    @Comment("Damage of each earth spike that erupts under a target.")
    public double spikeDamage = 420.0;
    @Comment("How far (blocks) the line of earth spikes runs.")
    public double spikeRange = 22.0;
    @Comment("Ticks between earth spike lines.")
    public int spikeCooldown = 220;

    @Comment("Earth golems he raises each time.")
    public int golemCount = 2;
    @Comment("Most earth golems he keeps at once.")
    public int golemMax = 4;
    @Comment("Max health of an earth golem.")
    public double golemHealth = 1500.0;
    @Comment("Damage of an earth golem's punch.")
    public double golemDamage = 150.0;
    @Comment("Ticks an earth golem lasts before crumbling. 0 makes them last until destroyed.")
    public int golemLifeTicks = 1200;
    @Comment("Ticks between raising golems.")
    public int golemCooldown = 600;

    @Comment("Most stacks of Earth Connection his dance can build.")
    public int danceMaxStacks = 3;
    @Comment("Ticks Earth Connection lasts after his last dance.")
    public int danceTicks = 600;
    @Comment("Damage dealt bonus per stack of Earth Connection (0.15 = +15%).")
    public double danceDamagePerStack = 0.15;
    @Comment("Damage taken reduction per stack of Earth Connection (0.08 = -8%).")
    public double danceGuardPerStack = 0.08;
    @Comment("Damage of the shockwave that ends each dance.")
    public double danceWaveDamage = 200.0;
    @Comment("Radius (blocks) of that shockwave, which also strips beneficial effects from anyone it hits.")
    public double danceWaveRadius = 12.0;
    @Comment("Ticks between dances.")
    public int danceCooldown = 500;

    @Comment("Fraction of max health (0..1) at which he becomes Earthbound: a full dance, a labyrinth and golems.")
    public double earthboundHealth = 0.5;

    @Comment("Whether Earthbound raises a real labyrinth of earth walls around him (needs mobGriefing). The walls only fill empty space and vanish afterwards.")
    public boolean labyrinth = true;
    @Comment("Radii (blocks) of the labyrinth's rings of walls.")
    public double labyrinthInner = 9.0;
    /**
     * Takes its description from the comment on labyrinthInner; with the defaults the two rings
     * are 6 blocks apart (15 - 9).
     */
    public double labyrinthOuter = 15.0;
    @Comment("Height (blocks) of the labyrinth walls.")
    public int labyrinthHeight = 4;
    @Comment("Ticks the labyrinth stands. Broken walls regrow while it does.")
    public int labyrinthTicks = 600;
    @Comment("Ticks between labyrinths once Earthbound.")
    public int labyrinthCooldown = 1200;

    @Comment("Chance (0..1) his Magical Eye reads an incoming melee blow and he sidesteps it.")
    public double eyeDodgeChance = 0.18;
    @Comment("Radius (blocks) in which his Magical Eye strips invisibility and concealment and makes his foes glow.")
    public double eyeRadius = 24.0;

    @Comment("Radius (blocks) of the Commandment of Patience: anyone who heals in his presence shows intolerance of pain, and is given more.")
    public double patienceRadius = 20.0;
    @Comment("Heals smaller than this fraction of the healer's max health are tolerated.")
    public double patienceThreshold = 0.02;
    @Comment("The heal is cancelled and this much of it (1.0 = all of it) is dealt as damage instead.")
    public double patiencePainMultiplier = 1.0;
    @Comment("Most levels of Fragility the Commandment stacks on someone.")
    public int patienceMaxFragility = 5;
    @Comment("Ticks each level of Fragility lasts.")
    public int patienceFragilityTicks = 400;
    @Comment("Whether creative-mode players are spared by Patience.")
    public boolean patienceSparesCreative = true;
}
