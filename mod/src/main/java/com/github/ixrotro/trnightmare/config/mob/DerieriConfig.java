/*
 * Holds Derieri's tunables in a ManasConfig kept under nightmare/mob/derieri, marked @SyncToClient
 * and read through get() from ConfigRegistry. The groups cover stats and regeneration, and natural
 * spawning in three places with separate odds and a shared spacing check. Next come the Combo Star
 * chain, whose added force stacks on each attack's base damage, her attacks, and the Star Smash
 * finale. Last are the Unbound phase, which scales speed, reach and cooldowns below a health
 * fraction, and the Commandment of Purity area punishment. Cooldowns and durations count ticks.
 */
package com.github.ixrotro.trnightmare.config.mob;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

/**
 * Settings for Derieri. Every number here is synced to the client.
 */
@SyncToClient
public class DerieriConfig extends ManasConfig {
    @Override
    public String getFileName() {
        return "nightmare/mob/derieri";
    }

    /**
     * Returns the instance registered with ConfigRegistry, so reads see the loaded values.
     */
    public static DerieriConfig get() {
        return ConfigRegistry.getConfig(DerieriConfig.class);
    }

    @Comment("Max health.")
    public double health = 10000.0D;

    @Comment("Max spiritual health.")
    public double spiritualHealth = 14000.0D;

    /**
     * With the defaults, that is 25 per second, rising to 50 after 5 seconds without being hurt.
     */
    @Comment("Health she regenerates every second (doubled when she has not been hurt for 5 seconds).")
    public double regenPerSecond = 25.0D;

    // --- Spawning ---

    @Comment("Whether she spawns naturally in the Nether (every Nether biome).")
    public boolean naturalSpawn = true;

    /**
     * At 0.01, one Nether attempt in 100 goes through. The Overworld's 0.0075 is rarer still, at
     * three in 400.
     */
    @Comment("Chance (0..1) a natural spawn attempt in the Nether that picked her goes through. Lower is rarer.")
    public double spawnChance = 0.01D;

    @Comment("Whether she also spawns naturally in Tensura's Hell.")
    public boolean hellSpawn = true;

    @Comment("Chance (0..1) a natural spawn attempt in Hell that picked her goes through.")
    public double hellSpawnChance = 0.02D;

    @Comment("Whether she also spawns naturally in the Overworld's taigas, jungles and windswept biomes at night.")
    public boolean wildSpawn = true;

    @Comment("Chance (0..1) a natural spawn attempt in the Overworld that picked her goes through.")
    public double wildSpawnChance = 0.0075D;

    @Comment("Natural spawns fail if another Derieri is within this many blocks. 0 turns the check off.")
    public int spawnSpacing = 256;

    // --- Combo Star ---

    @Comment("Combo Star: extra damage each consecutive blow carries over the one before it (the 200,000 pounds of force). Blow N deals its base damage plus N-1 times this.")
    public double comboDamagePerHit = 20.0D;

    /**
     * The added force grows along the chain: the 10th jab deals 160 + 9 × 20 = 340, and at the
     * 100-blow cap a jab reaches 160 + 99 × 20 = 2140.
     */
    @Comment("Combo Star: most blows a chain can count. 0 removes the limit.")
    public int comboMax = 100;

    /**
     * 60 ticks is 3 seconds. Once she is unbound, unboundComboWindow's 100 ticks (5 seconds) apply
     * instead.
     */
    @Comment("Combo Star: ticks without landing a blow before the chain is interrupted and resets.")
    public int comboWindow = 60;

    @Comment("Combo Star: a single blow on her at least this strong interrupts her chain and resets it.")
    public double comboBreakDamage = 800.0D;

    // --- Attacks ---

    @Comment("Damage of a jab.")
    public double jabDamage = 160.0D;

    /**
     * 10 ticks is half a second, the shortest of her attack cooldowns.
     */
    @Comment("Ticks between jabs.")
    public int jabCooldown = 10;

    @Comment("Damage of each punch in her rush.")
    public double rushDamage = 90.0D;

    @Comment("Ticks between rushes.")
    public int rushCooldown = 120;

    @Comment("Damage of her darkness arm's sweeping claw.")
    public double swipeDamage = 300.0D;

    @Comment("Reach (blocks) of the darkness arm's sweep.")
    public double swipeReach = 5.5D;

    @Comment("Ticks between sweeps.")
    public int swipeCooldown = 160;

    @Comment("Damage of her dashing punch.")
    public double dashDamage = 220.0D;

    @Comment("Ticks between dashes.")
    public int dashCooldown = 100;

    // --- Finale ---

    @Comment("Star Smash: blows she needs in her chain before she will throw her two-fisted smash. It carries the chain's force like any other blow and keeps the chain going.")
    public int finaleMinCombo = 25;

    /**
     * Because she needs 25 blows first, the smash is at least blow 26. With the defaults that is
     * 300 + 25 × 20 = 800.
     */
    @Comment("Star Smash: base damage of the blow, before Combo Star's added force.")
    public double finaleDamage = 300.0D;

    @Comment("Star Smash: radius (blocks) of the shockwave.")
    public double finaleRadius = 6.0D;

    // --- Unbound ---

    @Comment("Fraction of max health (0..1) at which her darkness breaks loose: faster, longer reach and a combo that lingers.")
    public double unboundHealth = 0.4D;

    /**
     * With the defaults she turns unbound at 0.4 × 10000 = 4000 health. From there her speed is
     * multiplied by 1.25.
     */
    @Comment("Movement speed multiplier once unbound.")
    public double unboundSpeed = 1.25D;

    @Comment("Combo window (ticks) once unbound.")
    public int unboundComboWindow = 100;

    /**
     * Once unbound, the sweep reaches 5.5 × 1.4 = 7.7 blocks.
     */
    @Comment("Darkness arm reach multiplier once unbound.")
    public double unboundReach = 1.4D;

    /**
     * Once unbound, cooldowns are multiplied by 0.7: the 120-tick rush wait drops to 84 ticks and
     * the 10-tick jab to 7.
     */
    @Comment("Cooldown multiplier once unbound.")
    public double unboundCooldowns = 0.7D;

    // --- Commandment of Purity ---

    @Comment("Radius (blocks) of the Commandment of Purity: anyone who commits an impure deed within it is inflicted with illness.")
    public double purityRadius = 20.0D;

    /**
     * Each impure-deed toggle turns one kind of trigger on or off on its own, inside the 20-block
     * Purity radius.
     */
    @Comment("Impure deed: tainting someone else with a harmful effect (poisons, curses, withering and the like).")
    public boolean impureTainting = true;

    @Comment("Impure deed: striking someone from behind.")
    public boolean impureBackstab = true;

    /**
     * 200 ticks is 10 seconds of Infection, Hunger and Weakness. Nausea lasts half as long, at 100
     * ticks.
     */
    @Comment("Ticks the illness lasts: Infection, Hunger and Weakness.")
    public int illnessTicks = 200;

    @Comment("Ticks of Nausea that come with the illness.")
    public int illnessNauseaTicks = 100;

    @Comment("Whether creative-mode players are spared by Purity.")
    public boolean puritySparesCreative = true;
}
