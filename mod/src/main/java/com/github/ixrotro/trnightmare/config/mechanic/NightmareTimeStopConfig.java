/*
 * Collects the settings for time stops in a ManasCore config, covering how frozen players are
 * held, who may move inside another caster's stop, and limits that let bosses break free. It also
 * sets a cap on stored damage released when time resumes, a retarget delay for mobs, and client
 * sync of frozen-entity visuals. get() returns the registered instance, or a lazily built default
 * instance when the registry returns null.
 */
package com.github.ixrotro.trnightmare.config.mechanic;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;

import java.util.List;

/**
 * Tunables for time stops.
 */
public class NightmareTimeStopConfig extends ManasConfig {

    /**
     * Lazy holder: the default instance exists only after get() first needs it.
     */
    private static final class Fallback {
        private static final NightmareTimeStopConfig INSTANCE = new NightmareTimeStopConfig();
    }

    @Override
    public String getFileName() {
        return "nightmare/mechanic/time_stop";
    }

    /**
     * Returns the registered config instance, or a shared default one when ManasCore's config
     * registry has none.
     */
    public static NightmareTimeStopConfig get() {
        NightmareTimeStopConfig config = ConfigRegistry.getConfig(NightmareTimeStopConfig.class);
        // The fallback is shared by every caller that reaches it.
        return config != null ? config : Fallback.INSTANCE;
    }

    // ── Players ─────────────────────────────────────────────────────────────

    @Comment("Whether players caught in any time stop are held at the spot where they froze.")
    public boolean pinFrozenPlayers = true;

    /**
     * This blocks input only on the client, separately from pinFrozenPlayers, so either can be on
     * without the other.
     */
    @Comment("Whether frozen players' movement, jump, sneak, attack, use and hotbar keys are blocked on their client.")
    public boolean lockFrozenPlayerInput = true;

    // ── Who ignores a time stop ──────────────────────────────────────────────

    @Comment("Whether users of time skills or Time Magic can keep moving inside someone else's time stop.")
    public boolean timeSkillUsersMove = true;

    /**
     * Entries use namespace:path skill IDs.
     */
    @Comment("Skill ids whose owners count as time-skill users. Use <namespace:path> IDs.")
    public List<String> timeSkillIds = List.of(
            "trnightmare:cadence",
            "trnightmare:stasis",
            "trnightmare:spacetime_domination"
    );

    /**
     * This is checked alongside timeSkillIds, so Spacetime Manipulation need not be listed there.
     */
    @Comment("Whether a mastered Spacetime Manipulation counts as a time skill.")
    public boolean masteredSpacetimeManipulationMoves = true;

    @Comment("Whether knowing any Time Magic spell counts as a time skill.")
    public boolean timeMagicUsersMove = true;

    // ── Bosses ───────────────────────────────────────────────────────────────

    @Comment("Most ticks a boss stays frozen by time stops before it breaks free.")
    public int bossMaxFreezeTicks = 20;

    /**
     * With the defaults, a boss frozen for 20 ticks (one second) breaks free. It must then stay
     * outside all time stops for 100 ticks (five seconds) before it can be frozen again.
     */
    @Comment("Ticks a boss must spend outside every time stop before it can be frozen again.")
    public int bossFreezeCooldownTicks = 100;

    // ── Allies & caster-centred stops ────────────────────────────────────────

    @Comment("Whether the caster's allies keep moving in time stops that don't choose for themselves.")
    public boolean alliesExemptByDefault = false;

    /**
     * This applies only to stops centred on their caster. Other stops stay where they were placed.
     */
    @Comment("Whether time stops centred on their caster move with the caster.")
    public boolean casterCentredStopsFollowCaster = true;

    // ── Stored damage ────────────────────────────────────────────────────────

    @Comment("Stored damage released on resume is capped at the larger of this flat amount and the max-health"
            + " fraction below. Both 0 removes the cap.")
    public float storedDamageFlatCap = 400.0f;

    /**
     * Example: a 1,000-health target gets a cap of max(400, 600) = 600, while a 200-health target
     * gets max(400, 120) = 400.
     */
    @Comment("Fraction of the target's max health used for the stored damage cap.")
    public float storedDamageMaxHealthFraction = 0.60f;

    // ── Mobs ─────────────────────────────────────────────────────────────────

    @Comment("Ticks a mob frozen by an enemy's time stop must wait after resuming before it can pick a target again.")
    public int retargetDelayTicks = 10;

    // ── Client visuals ───────────────────────────────────────────────────────

    @Comment("Whether clients are told which entities are frozen, for the clock marks and resume ripples.")
    public boolean syncFrozenEntityVisuals = true;
}
