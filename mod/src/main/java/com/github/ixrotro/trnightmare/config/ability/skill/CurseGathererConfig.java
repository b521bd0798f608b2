/*
 * Holds the tunable numbers for Curse Gatherer: how many essences unlock it, then flat values for
 * its claw, sense, vitality, wellbeing and survivor paths. get() returns the registered instance,
 * or else a default instance that is built lazily and shared.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public class CurseGathererConfig extends ManasConfig {
    @Override
    public String getFileName() {
        return "nightmare/ability/skill/nightmare_extra/curse_gatherer";
    }

    /**
     * Built only on the first get() that finds no registered config, through the holder class's
     * lazy initialization.
     */
    private static final class Fallback {
        private static final CurseGathererConfig INSTANCE = new CurseGathererConfig();
    }

    /**
     * Never returns null, so callers need no null check, but before registration they see the
     * defaults below.
     */
    public static CurseGathererConfig get() {
        CurseGathererConfig config = ConfigRegistry.getConfig(CurseGathererConfig.class);
        return config == null ? Fallback.INSTANCE : config;
    }

    /**
     * Counted per kind, so the default needs 3 × 10 = 30 essences in all.
     */
    @Comment("How many of each essence (Dragon, Holy, Daemon) must be eaten to gain Curse Gatherer.")
    public int essencesEach = 10;

    @Comment("Claw path: extra melee damage from rending, as a share of the hit.")
    public double rendBonus = 0.1;
    @Comment("Claw path: ticks of Bleeding from rending.")
    public int rendBleedTicks = 60;
    /**
     * At the default 0.5, a 20-damage hit sweeps 10 damage to enemies within sweepRadius of the
     * target.
     */
    @Comment("Claw path: damage of the claw sweep to nearby enemies, as a share of the hit.")
    public double sweepShare = 0.5;
    @Comment("Claw path: radius of the claw sweep around the target, in blocks.")
    public double sweepRadius = 3.0;
    @Comment("Sense path: range for seeing spirits and hidden entities, in blocks.")
    public double spiritSightRange = 24.0;
    @Comment("Sense path: range for sensing life through walls, in blocks.")
    public double lifeSenseRange = 16.0;
    @Comment("Sense path: range for marking a target to track, in blocks.")
    public double trackMarkRange = 48.0;
    @Comment("Vitality path: regrowth starts below this share of max health.")
    public double regrowBelow = 0.25;
    /**
     * 600 ticks is 30 seconds at 20 ticks per second.
     */
    @Comment("Wellbeing path: ticks between cleansing harmful effects.")
    public int cleanseInterval = 600;
    @Comment("Survivor's path: damage resistance starts below this share of max health.")
    public double lowHealthBelow = 0.3;
    /**
     * At 0.75, a 20-damage hit taken below 30% health becomes 15.
     */
    @Comment("Survivor's path: multiplier on damage taken while below that health.")
    public double lowHealthTaken = 0.75;
    /**
     * With the default 0.25, a Weak Heart holding less than a quarter of its capacity does not
     * meet this share.
     */
    @Comment("Survivor's path: Weak Heart needed to survive a killing blow, as a share of its capacity. All of it burns.")
    public double lastStandMinShare = 0.25;
    @Comment("Survivor's path: share of max health restored by surviving a killing blow.")
    public double lastStandHeal = 0.3;
    @Comment("Survivor's path: share of max health restored by reviving.")
    public double reviveHeal = 0.5;
    /**
     * 12000 ticks is ten minutes at 20 ticks per second.
     */
    @Comment("Survivor's path: ticks between revives.")
    public int reviveCooldown = 12000;
}
