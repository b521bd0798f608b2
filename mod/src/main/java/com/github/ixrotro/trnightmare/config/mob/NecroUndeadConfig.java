/*
 * Keeps the tuning numbers for three undead mobs, the Death Knight, Imitation Lich and Death
 * Reaper, as public fields of a ManasConfig subclass, each with a default value and @Comment text.
 * getFileName names the file for these values, and the static get looks up the instance
 * ConfigRegistry holds, so callers read fields through get rather than building their own copy.
 * Cooldowns are counted in game ticks, twenty to a second.
 */
package com.github.ixrotro.trnightmare.config.mob;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public class NecroUndeadConfig extends ManasConfig {
    @Override
    public String getFileName() {
        // The nightmare/mob prefix is the same one the other mob configs here use.
        return "nightmare/mob/necronomicon_undead";
    }

    public static NecroUndeadConfig get() {
        // Looks up the instance the registry holds. If the registry has none, this returns null,
        // so there are no defaults here.
        return ConfigRegistry.getConfig(NecroUndeadConfig.class);
    }

    @Comment("Death Knight max health.")
    public double knightHealth = 600.0;
    @Comment("Death Knight armor.")
    public double knightArmor = 24.0;
    @Comment("Death Knight greatsword cleave damage.")
    public double knightCleaveDamage = 60.0;
    @Comment("Ticks between Death Knight cleaves.")
    public int knightCleaveCooldown = 30;
    /**
     * By the stated meaning, a 100-damage hit on a raised shield lands as 100 × (1 − 0.7) = 30.
     */
    @Comment("Fraction (0..1) of damage the Death Knight ignores while its shield is raised.")
    public double knightGuardReduction = 0.7;
    @Comment("Death Knight shield bash damage at the end of a guard.")
    public double knightBashDamage = 35.0;
    @Comment("Ticks between Death Knight guards.")
    public int knightGuardCooldown = 160;
    @Comment("Imitation Lich max health.")
    public double lichHealth = 420.0;
    @Comment("Imitation Lich skull bolt damage.")
    public double lichBoltDamage = 55.0;
    @Comment("Imitation Lich skull bolt blast radius.")
    public double lichBoltRadius = 2.0;
    @Comment("Ticks between Imitation Lich skull bolts.")
    public int lichBoltCooldown = 40;
    @Comment("Imitation Lich curse damage.")
    public double lichCurseDamage = 30.0;
    @Comment("Ticks between Imitation Lich curses.")
    public int lichCurseCooldown = 180;
    @Comment("Skeletons an Imitation Lich raises per cast.")
    public int lichRaiseCount = 2;
    /**
     * With two skeletons per cast, two casts reach this cap of four.
     */
    @Comment("Most raised skeletons an Imitation Lich keeps at once.")
    public int lichRaiseMax = 4;
    /**
     * Unlike the tick cooldowns around it, this is in seconds: 60 seconds is 1200 ticks, three
     * times the 400-tick raise cooldown below.
     */
    @Comment("Seconds a raised skeleton lasts.")
    public int lichRaiseLife = 60;
    @Comment("Ticks between Imitation Lich raises.")
    public int lichRaiseCooldown = 400;
    @Comment("Death Reaper max health.")
    public double reaperHealth = 1200.0;
    @Comment("Death Reaper armor.")
    public double reaperArmor = 18.0;
    @Comment("Death Reaper reaping sweep damage.")
    public double reaperReapDamage = 110.0;
    /**
     * At the defaults a full reap heals 110 × 0.2 = 22 health.
     */
    @Comment("Fraction (0..1) of reap damage the Death Reaper heals.")
    public double reaperLifesteal = 0.2;
    @Comment("Ticks between Death Reaper reaps.")
    public int reaperReapCooldown = 34;
    @Comment("Ticks between Death Reaper phase steps behind its prey.")
    public int reaperPhaseCooldown = 120;
    @Comment("Soul Points the Death Reaper's owner gains for every kill it lands.")
    public int reaperHarvestSouls = 5;
}
