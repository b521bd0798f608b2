/*
 * Holds the settings for the Chaos skill: the cost and gate to acquire it, a mastery multiplier,
 * then the cost, cooldown, damage, reach, radius and duration of each art. Other code reads them
 * through get(), which returns ConfigRegistry's instance, and getFileName() names where they are
 * saved. Unlike BasquiasConfig, whose cooldowns are in ticks, every cooldown and duration here is
 * in seconds.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;

public class ChaosConfig extends ManasConfig {
    @Override
    public String getFileName() {
        // Renaming this path means values saved under the old name are no longer read.
        return "nightmare/ability/skill/nightmare_unique/chaos";
    }

    /**
     * Fetches the instance from ConfigRegistry on each call.
     */
    public static ChaosConfig get() {
        return ConfigRegistry.getConfig(ChaosConfig.class);
    }

    /**
     * At 250000 this is a little over twice the 120000 that BasquiasConfig asks for.
     */
    @Comment("Magicules spent to obtain Chaos once Cath Palug has been slain.")
    public double epAcquirement = 250000;

    @Comment("Only those who have slain Cath Palug may acquire Chaos.")
    public boolean requiresCathPalug = true;

    /**
     * At 1.5, a Chaos Star's 120 blast damage becomes 180 and Reality Rewrite's 260 becomes 390.
     */
    @Comment("Power multiplier on every Chaos art once Chaos is mastered.")
    public double masteredPower = 1.5;

    // ---- Chaos Star ----

    @Comment("Chaos Star: magicule cost.")
    public double starCost = 1500;

    /**
     * 2 seconds is 40 ticks.
     */
    @Comment("Chaos Star: cooldown in seconds.")
    public int starCooldown = 2;

    @Comment("Chaos Star: blast damage.")
    public double starDamage = 120;

    @Comment("Chaos Star: blast radius in blocks.")
    public double starRadius = 3.0;

    @Comment("Chaos Star: flight speed in blocks per tick.")
    public double starSpeed = 1.6;

    @Comment("Chaos Starfall (sneak): magicule cost.")
    public double starfallCost = 8000;

    @Comment("Chaos Starfall (sneak): stars rained down around the target.")
    public int starfallStars = 7;

    /**
     * 25 seconds is 500 ticks, against 40 ticks for a plain Chaos Star.
     */
    @Comment("Chaos Starfall (sneak): cooldown in seconds.")
    public int starfallCooldown = 25;

    // ---- Reality Rewrite ----

    @Comment("Reality Rewrite: magicule cost.")
    public double rewriteCost = 6000;

    /**
     * 15 seconds is 300 ticks.
     */
    @Comment("Reality Rewrite: cooldown in seconds.")
    public int rewriteCooldown = 15;

    @Comment("Reality Rewrite: reach in blocks.")
    public double rewriteRange = 32.0;

    @Comment("Reality Rewrite: radius of the rewritten sphere in blocks.")
    public double rewriteRadius = 4.0;

    @Comment("Reality Rewrite: damage dealt to everything inside.")
    public double rewriteDamage = 260;

    /**
     * 6 seconds is 120 ticks.
     */
    @Comment("Reality Rewrite: seconds its victims' magic and skills are disrupted.")
    public int rewriteDisruptSeconds = 6;

    @Comment("Rewrite Self (sneak): magicule cost.")
    public double selfRewriteCost = 10000;

    /**
     * At 0.35, a caster with 200 max health gets back 70.
     */
    @Comment("Rewrite Self (sneak): share of max health restored (0..1).")
    public double selfRewriteHeal = 0.35;

    /**
     * 90 seconds is 1800 ticks.
     */
    @Comment("Rewrite Self (sneak): cooldown in seconds.")
    public int selfRewriteCooldown = 90;

    // ---- Cath & Kingdom ----

    @Comment("Cath: magicule cost to call your Cath familiar.")
    public double cathCost = 20000;

    /**
     * 60 seconds is 1200 ticks, counted only from the moment the familiar falls or is dismissed.
     */
    @Comment("Cath: cooldown in seconds after it falls or is dismissed.")
    public int cathCooldown = 60;

    @Comment("Kingdom of Chaos: magicule cost.")
    public double kingdomCost = 40000;

    /**
     * 180 seconds is 3600 ticks, six times the default kingdomDuration.
     */
    @Comment("Kingdom of Chaos: cooldown in seconds.")
    public int kingdomCooldown = 180;

    /**
     * At 40 damage per second for 30 seconds, the kingdom deals up to 1200 to an enemy that stays
     * inside. With masteredPower 1.5, that rises to 1800.
     */
    @Comment("Kingdom of Chaos: how long the kingdom stands, in seconds.")
    public int kingdomDuration = 30;

    @Comment("Kingdom of Chaos: radius in blocks.")
    public double kingdomRadius = 16.0;

    @Comment("Kingdom of Chaos: damage dealt to enemies inside every second.")
    public double kingdomDamage = 40;

    @Comment("Undying Chaos: whether a toggled Chaos rewrites your death.")
    public boolean undyingEnabled = true;

    /**
     * At 0.4, a caster with 50 max health comes back with 20.
     */
    @Comment("Undying Chaos: share of max health you come back with (0..1).")
    public double undyingHealth = 0.4;

    /**
     * 600 seconds is 12000 ticks, so at most one death is rewritten every ten minutes.
     */
    @Comment("Undying Chaos: cooldown in seconds between rewritten deaths.")
    public int undyingCooldown = 600;
}
