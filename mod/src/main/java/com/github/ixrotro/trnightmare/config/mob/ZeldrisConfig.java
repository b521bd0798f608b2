/*
 * Defines Zeldris's tunable values in one config file: health and regeneration, natural spawning
 * in Hell, the three stage thresholds with their multipliers, and the damage, reach and cooldown
 * of each technique. get() returns the instance registered with ConfigRegistry, and getFileName()
 * gives its relative path under nightmare/mob. Values are public fields with the written defaults,
 * and this class does not check their ranges. Cooldowns and burn lengths are in game ticks, twenty
 * to a second.
 */
package com.github.ixrotro.trnightmare.config.mob;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public class ZeldrisConfig extends ManasConfig {
    @Override
    public String getFileName() {
        return "nightmare/mob/zeldris";
    }

    public static ZeldrisConfig get() {
        // Returns the shared registered instance rather than building a new one.
        return ConfigRegistry.getConfig(ZeldrisConfig.class);
    }

    @Comment("Max health.")
    public double health = 24000.0D;
    @Comment("Max spiritual health.")
    public double spiritualHealth = 34000.0D;
    @Comment("Health he regenerates every second (doubled when he has not been hurt for 5 seconds).")
    public double regenPerSecond = 30.0D;
    @Comment("Whether he spawns naturally in Tensura's Hell.")
    public boolean hellSpawn = true;
    /**
     * At 0.01, about one in a hundred such attempts goes through.
     */
    @Comment("Chance (0..1) a natural spawn attempt in Hell that picked him goes through. Lower is rarer.")
    public double hellSpawnChance = 0.01D;
    @Comment("Natural spawns fail if another Zeldris is within this many blocks. 0 turns the check off.")
    public int spawnSpacing = 256;

    /**
     * With the default 24000 health, Hellblaze begins at 15840 and God at 7920.
     */
    @Comment("Share of max health at which Hellblaze, the second stage, begins.")
    public double hellblazeStageHealth = 0.66D;
    @Comment("Share of max health at which God, the third stage, begins.")
    public double godStageHealth = 0.33D;

    @Comment("Hellblaze stage: multiplier on all his damage.")
    public double hellblazeDamageMultiplier = 1.15D;
    /**
     * Worked example: in the God stage a 600 slash hits for 780.
     */
    @Comment("God stage: multiplier on all his damage.")
    public double godDamageMultiplier = 1.30D;
    @Comment("God stage: multiplier on his movement speed.")
    public double godSpeedMultiplier = 1.25D;
    /**
     * At 0.70, the 400-tick Nebula cooldown drops to 280 ticks and the 600-tick Dies Irae cooldown
     * drops to 420 ticks.
     */
    @Comment("God stage: multiplier on his technique cooldowns.")
    public double godCooldownMultiplier = 0.70D;
    @Comment("God stage: multiplier on damage he takes.")
    public double godDamageTaken = 0.80D;
    /**
     * Stacked on godDamageTaken, a 1000-damage non-mystic magic hit comes to 1000 × 0.80 × 0.25 =
     * 200.
     */
    @Comment("God stage: further multiplier on damage from magic that is not mystic. 0 nullifies it completely.")
    public double godMagicDamageTaken = 0.25D;
    @Comment("Damage of the burst that ends each stage change.")
    public double ascendDamage = 400.0D;
    @Comment("Radius of the burst that ends each stage change, in blocks.")
    public double ascendRadius = 8.0D;
    @Comment("Whether he keeps the Domain of Piety open, shutting down Ultimate Skills around him.")
    public boolean domain = true;

    @Comment("Ticks between uses of Proclaim.")
    public int proclaimCooldown = 900;

    @Comment("Damage of a single sword slash.")
    public double slashDamage = 600.0D;
    /**
     * 20 ticks is one slash a second at most.
     */
    @Comment("Ticks between single slashes.")
    public int slashCooldown = 20;
    @Comment("Reach of his sword, in blocks.")
    public double slashReach = 3.4D;

    /**
     * If all three cuts land, one cross-cut deals 1050.
     */
    @Comment("Damage of each of the three cuts of his cross-cut.")
    public double crossDamage = 350.0D;
    @Comment("Ticks between cross-cuts.")
    public int crossCooldown = 100;

    @Comment("Damage of his dashing lunge.")
    public double lungeDamage = 500.0D;
    @Comment("Ticks between lunges.")
    public int lungeCooldown = 80;

    @Comment("Hellblaze: damage of the black flame wave, to everything along it.")
    public double hellblazeDamage = 800.0D;
    @Comment("Hellblaze: ticks between flame waves.")
    public int hellblazeCooldown = 160;
    @Comment("Hellblaze: length of the flame wave, in blocks.")
    public double hellblazeLength = 16.0D;
    /**
     * 100 ticks is 5 seconds of Black Burn.
     */
    @Comment("Hellblaze: ticks of Black Burn from his flames, and from his sword in the later stages.")
    public int blackBurnTicks = 100;

    @Comment("Ominous Nebula: damage of each pulse of the vortex.")
    public double nebulaPulseDamage = 120.0D;
    @Comment("Ominous Nebula: damage of the burst at its end.")
    public double nebulaBurstDamage = 900.0D;
    @Comment("Ominous Nebula: radius of the pull, in blocks.")
    public double nebulaRadius = 14.0D;
    @Comment("Ominous Nebula: radius of the burst at its end, in blocks.")
    public double nebulaBurstRadius = 6.0D;
    /**
     * 0.14 blocks per tick is 2.8 blocks per second.
     */
    @Comment("Ominous Nebula: how hard it pulls, in blocks per tick.")
    public double nebulaPull = 0.14D;
    @Comment("Ominous Nebula: ticks between uses.")
    public int nebulaCooldown = 400;

    /**
     * With the defaults, a target at the 9-block edge takes 900.
     */
    @Comment("Dies Irae: damage at the centre of the blow (it falls off to half at its edge).")
    public double diesIraeDamage = 1800.0D;
    @Comment("Dies Irae: radius of the blow, in blocks.")
    public double diesIraeRadius = 9.0D;
    @Comment("Dies Irae: ticks between uses.")
    public int diesIraeCooldown = 600;
}
