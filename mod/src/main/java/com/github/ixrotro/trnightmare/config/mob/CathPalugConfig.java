/*
 * Holds Cath Palug's tunables in a ManasConfig kept under nightmare/mob/cath_palug, marked
 * @SyncToClient and read through get() from ConfigRegistry. Two health fractions split the fight
 * into three phases. The attack fields note the phase in which each skill starts, and each skill
 * pairs its damage and radius or range with a cooldown in ticks. The ritual toggles gate the
 * summoning. The familiar fields at the end set the weaker creature that the Chaos skill summons.
 */
package com.github.ixrotro.trnightmare.config.mob;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

/**
 * Cath Palug, the King of Chaos, summoned by feeding a Nether Star to a tamed cat.
 */
@SyncToClient
public class CathPalugConfig extends ManasConfig {
    @Override
    public String getFileName() {
        return "nightmare/mob/cath_palug";
    }

    /**
     * Returns the instance registered with ConfigRegistry, so reads see the loaded values.
     */
    public static CathPalugConfig get() {
        return ConfigRegistry.getConfig(CathPalugConfig.class);
    }

    @Comment("Max health.")
    public double maxHealth = 18000.0D;

    @Comment("Max spiritual health.")
    public double spiritualHealth = 45000.0D;

    /**
     * With 18000 health, phase two starts at 0.66 × 18000 = 11880 and phase three at 0.33 × 18000
     * = 5940.
     */
    @Comment("Health fraction (0..1) at which Cath swells into the Chaos Beast and enters the second phase.")
    public double phaseTwoHealth = 0.66D;

    @Comment("Health fraction (0..1) at which it crowns itself King of Chaos and enters the last phase.")
    public double phaseThreeHealth = 0.33D;

    @Comment("Whether the summoning ritual (a Nether Star fed to a tamed cat at night) works at all.")
    public boolean ritualEnabled = true;

    /**
     * Only matters while ritualEnabled is true, since that switch turns the ritual off entirely.
     */
    @Comment("Whether the ritual only works at night.")
    public boolean ritualNightOnly = true;

    @Comment("Whether the first player to slay Cath Palug is chosen by Chaos and learns the Chaos unique skill.")
    public boolean grantsChaos = true;

    @Comment("Claw Swipe damage.")
    public double swipeDamage = 380.0D;

    /**
     * 22 ticks is 1.1 seconds, the shortest cooldown here.
     */
    @Comment("Ticks between Claw Swipes.")
    public int swipeCooldown = 22;

    @Comment("Pounce landing damage.")
    public double pounceDamage = 460.0D;

    @Comment("Pounce landing radius in blocks.")
    public double pounceRadius = 4.0D;

    @Comment("Ticks between Pounces.")
    public int pounceCooldown = 120;

    @Comment("Tail Sweep damage.")
    public double tailDamage = 320.0D;

    @Comment("Tail Sweep radius in blocks (scaled by its size).")
    public double tailRadius = 5.5D;

    @Comment("Ticks between Tail Sweeps.")
    public int tailCooldown = 140;

    @Comment("Damage of each Chaos Orb.")
    public double orbDamage = 340.0D;

    @Comment("Blast radius of each Chaos Orb.")
    public double orbRadius = 2.5D;

    @Comment("Ticks between Chaos Orb volleys.")
    public int orbCooldown = 90;

    /**
     * Devour hurts in pulses while it pulls, then ends with the far larger closing bite: 140 per
     * pulse against 900 for the bite.
     */
    @Comment("Devour damage per pulse while its maw pulls (second phase on).")
    public double devourDamage = 140.0D;

    @Comment("Devour damage of the closing bite.")
    public double devourBiteDamage = 900.0D;

    @Comment("How far Devour pulls, in blocks.")
    public double devourRange = 18.0D;

    @Comment("Max health percent it heals per Devour pulse that lands.")
    public double devourHealPercent = 0.60D;

    /**
     * 300 ticks is 15 seconds between Devours.
     */
    @Comment("Ticks between Devours.")
    public int devourCooldown = 300;

    @Comment("Chaos Rift damage (second phase on).")
    public double riftDamage = 560.0D;

    @Comment("Chaos Rift radius in blocks.")
    public double riftRadius = 2.6D;

    @Comment("Ticks between Chaos Rifts.")
    public int riftCooldown = 200;

    @Comment("Damage of each Chaos Star in Starfall (last phase).")
    public double starDamage = 420.0D;

    /**
     * If all ten stars land on one target, a Starfall deals 10 × 420 = 4200 in total.
     */
    @Comment("Chaos Stars per Starfall.")
    public int starCount = 10;

    @Comment("Ticks between Starfalls.")
    public int starfallCooldown = 260;

    /**
     * The full 1050 applies only at the centre of the 24-block radius and drops toward the edge.
     */
    @Comment("Chaos Nova damage at its centre (last phase); it weakens toward the edge.")
    public double novaDamage = 1050.0D;

    @Comment("Chaos Nova radius in blocks.")
    public double novaRadius = 24.0D;

    @Comment("Ticks between Chaos Novas.")
    public int novaCooldown = 380;

    /**
     * 600 ticks is 30 seconds between taunts.
     */
    @Comment("Ticks between its taunts while it has a target.")
    public int tauntInterval = 600;

    /**
     * These fields describe the summoned familiar, not Cath Palug itself. Its 600 health is one
     * thirtieth of Cath's 18000.
     */
    @Comment("Familiar (summoned by the Chaos skill): max health.")
    public double familiarHealth = 600.0D;

    @Comment("Familiar: damage of its swipes and pounces.")
    public double familiarDamage = 60.0D;

    @Comment("Familiar: damage of each of its Chaos Orbs.")
    public double familiarOrbDamage = 45.0D;
}
