/*
 * Holds every tunable number for the Rimuru Demon Lord boss in one ManasConfig: four health
 * phases, idle regeneration, the Predation charge and Digestion cycle, Analysis resistance and the
 * Calculation Error stun, dodging, a set of ranged techniques, Slime Avatars and the engage
 * radius. The phase thresholds are shares of the health field, and the phase-four multipliers
 * scale the technique cooldowns and damage listed further down. Durations and cooldowns are in
 * ticks, twenty to a second, except where a field says per second. get returns the ConfigRegistry
 * instance without a fallback.
 */
package com.github.ixrotro.trnightmare.config.mob;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public class RimuruDemonLordConfig extends ManasConfig {
    @Override
    public String getFileName() {
        return "nightmare/mob/rimuru_demon_lord";
    }

    public static RimuruDemonLordConfig get() {
        return ConfigRegistry.getConfig(RimuruDemonLordConfig.class);
    }

    /**
     * At the defaults the thresholds below fall at 15000, 10000 and 5000. Because he refills to
     * 20000 each time, reaching phases two, three and four takes 5000, then 10000, then 15000
     * damage.
     */
    @Comment("Max health of each phase's bar. He refills to full at every phase change, and each phase needs more of it taken off than the last.")
    public double health = 20000.0;
    @Comment("Base attack damage of his own hits.")
    public double attack = 120.0;
    @Comment("Base armor.")
    public double armor = 70.0;

    @Comment("Share of max health at which phase two begins.")
    public double phaseTwoHealth = 0.75;
    @Comment("Share of max health at which phase three begins.")
    public double phaseThreeHealth = 0.5;
    @Comment("Share of max health at which phase four begins.")
    public double phaseFourHealth = 0.25;
    /**
     * At 0.7, the 100-tick Water Blade cooldown becomes 70 ticks.
     */
    @Comment("Multiplier on his technique cooldowns in phase four.")
    public double phaseFourCooldownMultiplier = 0.7;
    /**
     * At 1.25, a 700-damage Hell Flare hits for 875.
     */
    @Comment("Multiplier on all his technique damage in phase four.")
    public double phaseFourDamageMultiplier = 1.25;

    /**
     * From empty, 200 a second refills a 20000 bar in 100 seconds.
     */
    @Comment("Health he regenerates every second while no player is within range of him.")
    public double idleRegenPerSecond = 200.0;
    @Comment("Damage of the burst that ends each phase change.")
    public double ascendDamage = 400.0;
    @Comment("Radius of the burst that ends each phase change, in blocks.")
    public double ascendRadius = 8.0;

    /**
     * Six stored charges add 6 × 150 = 900 to Tempest Overload's 1500 base, for 2400 in all.
     */
    @Comment("Predation charges he can hold. Each non-piercing projectile that hits him is eaten and stored as one.")
    public int maxCharges = 6;
    @Comment("Damage of each stored charge when he fires them back.")
    public double chargeBarrageDamage = 80.0;
    @Comment("Ticks Digestion lasts when he is fed past his limit. He cannot act and takes extra damage.")
    public int digestionTicks = 60;
    @Comment("Multiplier on damage he takes during Digestion.")
    public double digestionDamageTaken = 1.5;
    /**
     * Four ticks allow at most five feeds a second.
     */
    @Comment("Ticks between each time a projectile can feed him.")
    public int eatCooldown = 4;

    /**
     * If the gains simply add, ten hits of one type reach the 0.6 cap.
     */
    @Comment("Share of a damage type's strength Analysis adds with each hit of that type.")
    public double analysisGain = 0.06;
    @Comment("Most damage Analysis can remove from one damage type.")
    public double analysisMaxResistance = 0.6;
    @Comment("Ticks without being hit by a damage type before Analysis of it starts to fade.")
    public int analysisDecayDelay = 200;
    /**
     * At 0.05 a second, a type at the 0.6 cap fades out in 12 seconds, after the 10-second wait
     * set by the delay above.
     */
    @Comment("How much of Analysis of one damage type fades every second once it starts to fade.")
    public double analysisDecayPerSecond = 0.05;

    /**
     * At the defaults, four different types within 10 seconds stun him for 2.5 seconds, and
     * another error can follow only after 15 seconds.
     */
    @Comment("Different damage types inside the window that cause a Calculation Error.")
    public int calculationErrorTypes = 4;
    @Comment("Ticks the window for Calculation Error spans.")
    public int calculationErrorWindow = 200;
    @Comment("Ticks a Calculation Error stuns him for.")
    public int calculationErrorStun = 50;
    @Comment("Ticks before another Calculation Error can happen.")
    public int calculationErrorCooldown = 300;

    /**
     * Only physical hits roll this chance, and the 120-tick cooldown below limits dodges to at
     * most one every 6 seconds.
     */
    @Comment("Chance (0..1) that a physical hit misses and he blinks next to the attacker.")
    public double dodgeChance = 0.2;
    @Comment("Ticks before he can dodge again.")
    public int dodgeCooldown = 120;

    @Comment("Water Blade volley: damage of each blade.")
    public double waterBladeDamage = 240.0;
    @Comment("Water Blade volley: ticks between volleys.")
    public int waterBladeCooldown = 100;

    @Comment("Icicle Lance ring: damage of each lance.")
    public double icicleDamage = 150.0;
    @Comment("Icicle Lance ring: lances in the ring.")
    public int icicleCount = 8;
    @Comment("Icicle Lance ring: ticks between rings.")
    public int icicleCooldown = 160;

    @Comment("Sticky Steel web: ticks between shots.")
    public int webCooldown = 220;

    @Comment("Black Lightning: damage of the strike.")
    public double lightningDamage = 500.0;
    @Comment("Black Lightning: radius of the strike in blocks.")
    public double lightningRadius = 4.0;
    /**
     * The 30-tick warning gives 1.5 seconds to leave the 4-block mark.
     */
    @Comment("Black Lightning: ticks the ground mark shows before it strikes.")
    public int lightningWarning = 30;
    @Comment("Black Lightning: ticks between strikes.")
    public int lightningCooldown = 140;

    @Comment("Coercion pulse: damage of the ring.")
    public double coercionDamage = 200.0;
    @Comment("Coercion pulse: radius of the ring in blocks.")
    public double coercionRadius = 14.0;
    @Comment("Coercion pulse: ticks of wind-up before the ring goes out.")
    public int coercionWindup = 30;
    @Comment("Coercion pulse: ticks between pulses.")
    public int coercionCooldown = 400;
    @Comment("Coercion pulse: highest Fear level it can inflict.")
    public int coercionMaxFear = 3;
    @Comment("Coercion pulse: ticks Fear lasts.")
    public int coercionFearTicks = 200;

    @Comment("Gluttonous Darkness: ticks the channel lasts. He cannot move or act during it.")
    public int darknessTicks = 80;
    @Comment("Gluttonous Darkness: how far the pull reaches in blocks.")
    public double darknessRadius = 20.0;
    @Comment("Gluttonous Darkness: strength of the pull each tick.")
    public double darknessPull = 0.09;
    @Comment("Gluttonous Darkness: damage dealt every second to anything within his reach while he channels.")
    public double darknessDamage = 220.0;
    @Comment("Gluttonous Darkness: reach of the maw in blocks.")
    public double darknessMawRadius = 4.0;
    /**
     * At the default health this is 20000 × 0.04 = 800 damage within the 80-tick channel.
     * Meanwhile the maw deals 220 a second, or 880 over those 4 seconds.
     */
    @Comment("Gluttonous Darkness: damage the core must take during the channel to cancel it, as a share of max health.")
    public double darknessBreakShare = 0.04;
    @Comment("Gluttonous Darkness: ticks between channels.")
    public int darknessCooldown = 500;

    @Comment("Hell Flare: damage of the flare.")
    public double hellFlareDamage = 700.0;
    @Comment("Hell Flare: radius of the burst in blocks.")
    public double hellFlareRadius = 3.5;
    @Comment("Hell Flare: ticks the ground mark shows before it lands.")
    public int hellFlareWarning = 40;
    @Comment("Hell Flare: ticks between flares.")
    public int hellFlareCooldown = 180;
    @Comment("Hell Flare Storm: flares in the storm.")
    public int stormFlares = 7;
    /**
     * Seven flares 14 ticks apart span 6 × 14 = 84 ticks from the first to the last.
     */
    @Comment("Hell Flare Storm: ticks between flares inside the storm.")
    public int stormInterval = 14;
    @Comment("Hell Flare Storm: ticks between storms.")
    public int stormCooldown = 700;

    @Comment("Demon Lord Haki pulse: damage of the ring.")
    public double hakiDamage = 450.0;
    @Comment("Demon Lord Haki pulse: radius of the ring in blocks.")
    public double hakiRadius = 18.0;
    /**
     * The 40-tick wind-up gives 2 seconds before the 18-block ring expands.
     */
    @Comment("Demon Lord Haki pulse: ticks of wind-up before the ring expands.")
    public int hakiWindup = 40;
    @Comment("Demon Lord Haki pulse: ticks between pulses.")
    public int hakiCooldown = 600;

    @Comment("Tempest Overload: ticks of charge before the beam.")
    public int overloadCharge = 80;
    /**
     * If the phase-four multiplier applies here, a beam with six charges reaches 2400 × 1.25 =
     * 3000.
     */
    @Comment("Tempest Overload: base damage of the beam.")
    public double overloadDamage = 1500.0;
    @Comment("Tempest Overload: extra damage per stored Predation charge.")
    public double overloadChargeDamage = 150.0;
    @Comment("Tempest Overload: length of the beam in blocks.")
    public double overloadRange = 40.0;
    @Comment("Tempest Overload: ticks between uses.")
    public int overloadCooldown = 900;

    /**
     * With one more per extra player, seven players in range give 4 + 6 = 10, the cap below; more
     * players add none.
     */
    @Comment("Slime Avatars: avatars summoned at the start of phase two, before scaling for players.")
    public int avatarCount = 4;
    @Comment("Slime Avatars: extra avatars for each additional player within range.")
    public int avatarPerPlayer = 1;
    @Comment("Slime Avatars: most avatars alive at once.")
    public int avatarMax = 10;
    @Comment("Slime Avatars: health of each avatar.")
    public double avatarHealth = 900.0;
    @Comment("Slime Avatars: melee damage of each avatar.")
    public double avatarDamage = 90.0;
    @Comment("Slime Avatars: ticks before an avatar bursts on its own.")
    public int avatarLifetime = 600;
    @Comment("Slime Avatars: damage of the burst.")
    public double avatarBurstDamage = 260.0;
    @Comment("Slime Avatars: radius of the burst in blocks.")
    public double avatarBurstRadius = 4.5;
    /**
     * Here 0 acts as a switch, not as a zero-tick wait.
     */
    @Comment("Slime Avatars: ticks before a fresh set can be summoned again in phase three and four. 0 summons only at the start of phase two.")
    public int avatarResummon = 0;

    /**
     * Other fields here speak of players within range, and this is the one radius given for that.
     */
    @Comment("Radius in which players count as being in the fight.")
    public double engageRadius = 48.0;
}
