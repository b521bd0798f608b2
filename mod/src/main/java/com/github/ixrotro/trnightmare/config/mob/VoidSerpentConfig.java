/*
 * Declares every tunable number for the Void Serpent boss and its stronger True Dragon form in one
 * config file, covering phase thresholds, the summoning ritual and Spatial Anchors, and damage,
 * size and timing for each attack. get() returns the instance held by ConfigRegistry, and
 * getFileName() names the file with a relative path under nightmare/mob. Values are plain public
 * fields with the written defaults, and nothing in this class checks their ranges. Cooldowns and
 * lifetimes are in game ticks, twenty to a second, except the Vacuity cooldown, which is in
 * seconds.
 */
package com.github.ixrotro.trnightmare.config.mob;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public class VoidSerpentConfig extends ManasConfig {
    @Override
    public String getFileName() {
        // The name carries folders as well as the file name, so this file sits beside the other
        // mob configs under nightmare/mob.
        return "nightmare/mob/void_serpent";
    }

    /**
     * Looks up the instance registered with ConfigRegistry instead of constructing a new one, so
     * every caller reads the same field values.
     */
    public static VoidSerpentConfig get() {
        return ConfigRegistry.getConfig(VoidSerpentConfig.class);
    }

    @Comment("Max health.")
    public double maxHealth = 22000.0D;
    @Comment("Max spiritual health.")
    public double spiritualHealth = 50000.0D;

    /**
     * With the default 22000 max health, 0.66 puts the second phase at 14520 health, and the 0.33
     * below puts the last phase at 7260.
     */
    @Comment("Health fraction (0..1) at which it tears the sky open and enters the second phase.")
    public double phaseTwoHealth = 0.66D;
    @Comment("Health fraction (0..1) at which it starts collapsing the dimension in the last phase.")
    public double phaseThreeHealth = 0.33D;

    @Comment("Whether the summoning ritual (Space Elemental Shards laid on the End's exit portal after the Ender Dragon has died) works at all.")
    public boolean ritualEnabled = true;
    @Comment("Space Elemental Shards that must be laid on the exit portal.")
    public int shardsRequired = 4;
    @Comment("Spatial Anchors raised on the obsidian pillars when it arrives.")
    public int anchorCount = 6;
    @Comment("Spatial Anchors it raises again when it enters the second phase.")
    public int phaseTwoAnchors = 3;
    @Comment("Spatial Anchor health.")
    public double anchorHealth = 400.0D;
    /**
     * Worked example: with 0.85, a 1000-damage hit taken while an anchor stands lands as 150.
     */
    @Comment("Fraction (0..1) of all damage it ignores while any Spatial Anchor stands.")
    public double anchorWard = 0.85D;
    @Comment("Max health percent it regains every second for each Spatial Anchor standing.")
    public double anchorRegenPercent = 0.10D;

    @Comment("Void Breath damage per pulse.")
    public double breathDamage = 260.0D;
    @Comment("Void Breath range in blocks.")
    public double breathRange = 48.0D;
    @Comment("Rifts each Void Breath leaves behind.")
    public int breathRifts = 3;
    /**
     * 160 ticks is 8 seconds, while each breath's three rifts stay open for riftLife 240 ticks, 12
     * seconds, so rifts from one breath can still be open when the next breath comes.
     */
    @Comment("Ticks between Void Breaths.")
    public int breathCooldown = 160;

    @Comment("Rift damage to whatever it swallows.")
    public double riftDamage = 120.0D;
    @Comment("How far (in blocks) a rift flings whatever it swallows.")
    public double riftScatter = 12.0D;
    @Comment("How long a rift stays open, in ticks.")
    public int riftLife = 240;

    @Comment("Swooping bite damage.")
    public double biteDamage = 620.0D;
    /**
     * 90 ticks is 4.5 seconds between bites.
     */
    @Comment("Ticks between swooping bites.")
    public int biteCooldown = 90;

    @Comment("Gate Storm lunge damage (second phase on).")
    public double lungeDamage = 780.0D;
    @Comment("Ticks between Gate Storm lunges.")
    public int lungeCooldown = 180;

    @Comment("Dimension Collapse damage per pulse while it pulls (last phase).")
    public double collapseDamage = 140.0D;
    @Comment("Dimension Collapse damage when the void implodes.")
    public double collapseFinalDamage = 1300.0D;
    @Comment("Dimension Collapse pull radius in blocks.")
    public double collapseRadius = 42.0D;
    /**
     * 520 ticks is 26 seconds, so surviving the 3 collapses needed to unravel takes at least two
     * more full cooldowns, 52 seconds, after the first collapse.
     */
    @Comment("Ticks between Dimension Collapses.")
    public int collapseCooldown = 520;
    @Comment("Whether surviving its Dimension Collapses can make it unravel and die on its own (last phase).")
    public boolean collapseUnravelEnabled = true;
    @Comment("Dimension Collapses that must be survived (at least one player inside its pull still alive when it implodes) before it unravels.")
    public int collapsesToUnravel = 3;

    @Comment("Gravity Wells it opens per cast (more from the second phase).")
    public int wellCount = 2;
    /**
     * The Gravity Well, Graviton Crush, Void Starfall and Reverse Gravity values are float rather
     * than double, so edited values are kept at float precision.
     */
    @Comment("Gravity Well pull radius in blocks.")
    public float wellRadius = 9.0F;
    /**
     * 80 ticks is 4 seconds, room for eight half-second pulses of 45 damage, 360 in all, before
     * the 420 implosion.
     */
    @Comment("How long a Gravity Well pulls before it implodes, in ticks.")
    public int wellDuration = 80;
    @Comment("Gravity Well damage every half second while it pulls.")
    public float wellPulseDamage = 45.0F;
    @Comment("Gravity Well implosion damage.")
    public float wellImplodeDamage = 420.0F;
    @Comment("Ticks between Gravity Well casts.")
    public int wellCooldown = 200;

    @Comment("Graviton Crush radius in blocks.")
    public float crushRadius = 10.0F;
    /**
     * Five presses at 160 come to 800 damage when one crush lands in full.
     */
    @Comment("Graviton Crush damage per press (it presses five times).")
    public float crushDamage = 160.0F;
    @Comment("Ticks between Graviton Crushes.")
    public int crushCooldown = 240;

    @Comment("Void Starfall damage per comet (second phase on).")
    public float starfallDamage = 380.0F;
    @Comment("Void Starfall blast radius in blocks.")
    public float starfallRadius = 3.5F;
    /**
     * At 0.30, about three comets in ten open a rift.
     */
    @Comment("Chance (0..1) that a Void Starfall comet leaves a rift where it lands.")
    public double starfallRiftChance = 0.30D;
    @Comment("Ticks between Void Starfalls.")
    public int starfallCooldown = 260;

    @Comment("Reverse Gravity radius in blocks (second phase on).")
    public float reverseRadius = 16.0F;
    @Comment("Damage when Reverse Gravity slams its victims back down.")
    public float reverseSlamDamage = 300.0F;
    @Comment("Ticks between Reverse Gravity casts.")
    public int reverseCooldown = 320;

    /**
     * 600 ticks is 30 seconds between taunts.
     */
    @Comment("Ticks between its taunts while it has a target.")
    public int tauntInterval = 600;

    // ---- TRUE ----
    @Comment("True Dragon Void Serpent: maximum health.")
    public double trueMaxHealth = 40000.0D;
    @Comment("True Dragon Void Serpent: maximum spiritual health.")
    public double trueSpiritualHealth = 90000.0D;
    @Comment("True Dragon Void Serpent: multiplier on the damage of its direct attacks.")
    public double trueDamageScale = 1.5D;
    /**
     * Worked example: the 1200 base becomes 1800 after the 1.5 multiplier.
     */
    @Comment("True Dragon Void Serpent: Void Break damage, before the multiplier above.")
    public double trueBreakDamage = 1200.0D;
    @Comment("True Dragon Void Serpent: Void Break range in blocks.")
    public double trueBreakRange = 64.0D;
    @Comment("True Dragon Void Serpent: Void Break radius in blocks.")
    public double trueBreakRadius = 2.5D;
    /**
     * 300 ticks is 15 seconds.
     */
    @Comment("True Dragon Void Serpent: ticks between Void Breaks.")
    public int trueBreakCooldown = 300;

    @Comment("Vacuity: magicule cost.")
    public double vacuityCost = 50000.0D;
    @Comment("Vacuity: range in blocks.")
    public double vacuityRange = 20.0D;
    /**
     * Counted in seconds, unlike the tick fields above, so 30 here equals 600 ticks.
     */
    @Comment("Vacuity: cooldown in seconds.")
    public int vacuityCooldown = 30;
}
