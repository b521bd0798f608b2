/*
 * Holds the server's tunable limits on how much damage one hit or one second of hits can deal, as
 * a ManasCore config stored under the nightmare/mechanic folder. A per-hit ceiling is taken as the
 * larger of a flat amount and a fraction of max health, separately for all targets and for bosses.
 * A rolling 20-tick budget then scales down whatever exceeds it. Per-entity override strings can
 * replace the boss values. get() returns the registered instance or falls back to built-in
 * defaults.
 */
package com.github.ixrotro.trnightmare.config.mechanic;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;

import java.util.List;

public class NightmareDamageCapConfig extends ManasConfig {

    /**
     * Holder class: the JVM builds INSTANCE only when get() first touches Fallback, so no default
     * object is made while the registry supplies one.
     */
    private static final class Fallback {
        private static final NightmareDamageCapConfig INSTANCE = new NightmareDamageCapConfig();
    }

    @Override
    public String getFileName() {
        // The slash-separated name keeps this file beside the other configs that share the
        // nightmare/mechanic prefix.
        return "nightmare/mechanic/damage_caps";
    }

    /**
     * Returns the registered config instance, or a shared default one when ManasCore's config
     * registry has none.
     */
    public static NightmareDamageCapConfig get() {
        NightmareDamageCapConfig config = ConfigRegistry.getConfig(NightmareDamageCapConfig.class);
        // Callers never receive null, but they all share one fallback object, so writing to it
        // changes the defaults everywhere.
        return config != null ? config : Fallback.INSTANCE;
    }

    // ── Universal per-hit cap ──────────────────────────────────────────────
    // The per-hit ceiling is the larger of the absolute cap (UniversalDamageCap) and this
    // fraction of max health.

    @Comment("Universal per-hit cap = the larger of UniversalDamageCap (trnightmare mechanic config, 0 disables)"
            + " and this fraction of the target's max health.")
    public float universalMaxHealthFraction = 0.60f;

    // ── Boss per-hit cap ───────────────────────────────────────────────────

    @Comment("Flat floor of the boss per-hit cap. Boss per-hit cap = the larger of this and"
            + " bossMaxHealthFraction of max health. Both 0 removes it.")
    public float bossFlatCap = 750.0f;

    /**
     * Example: a boss with 50,000 max health gets 0.04 × 50,000 = 2,000, above the 750 floor, so
     * the cap is 2,000. A boss with 10,000 gets 400, so the floor of 750 applies.
     */
    @Comment("Fraction of a boss's max health used for its per-hit cap.")
    public float bossMaxHealthFraction = 0.04f;

    // ── Rolling damage budget ──────────────────────────────────────────────

    @Comment("Damage a boss takes over any rolling 20-tick window before overflow is reduced, as a fraction of its"
            + " max health. 0 disables the boss budget.")
    public float bossBudgetPerSecond = 0.12f;

    /**
     * Example: a 10,000-health boss has a budget of 0.12 × 10,000 = 1,200. If it already took 800
     * and is then hit for 1,000, 400 fits the budget and 600 overflows. The overflow becomes 600 ×
     * 0.25 = 150, so 550 lands.
     */
    @Comment("Multiplier applied to boss damage beyond the rolling budget.")
    public float bossOverflowMultiplier = 0.25f;

    @Comment("Whether players get a rolling damage budget too.")
    public boolean playerBudgetEnabled = false;

    @Comment("Damage a player takes over any rolling 20-tick window before overflow is reduced, as a fraction of"
            + " their max health.")
    public float playerBudgetPerSecond = 0.50f;

    @Comment("Multiplier applied to player damage beyond the rolling budget.")
    public float playerOverflowMultiplier = 0.50f;

    // ── Bleeding ───────────────────────────────────────────────────────────

    @Comment("Whether Bleeding ticks count toward the rolling boss and player budgets and are reduced by overflow"
            + " like other damage. They never hit the per-hit cap. False = Bleeding ignores caps and budgets"
            + " entirely.")
    public boolean bleedingCountsTowardBudget = true;

    // ── Feedback ───────────────────────────────────────────────────────────

    @Comment("Whether capped or budget-reduced hits play a dull clank and a grey spark on the target.")
    public boolean feedbackEnabled = true;

    /**
     * At 20 ticks per second, the default of 10 allows at most two clank effects per second on one
     * target.
     */
    @Comment("Fewest ticks between two cap feedback effects on the same target.")
    public int feedbackCooldownTicks = 10;

    // ── Per-entity overrides ───────────────────────────────────────────────

    @Comment("Per-entity limits replacing the boss defaults: <modid:entity>=perHitFlat,maxHealthFraction,"
            + "budgetPerSecond[,overflowMultiplier]. Zeros disable that part; listing an entity applies the limits"
            + " even if it is not a boss.")
    public List<String> entityOverrides = List.of();
}
