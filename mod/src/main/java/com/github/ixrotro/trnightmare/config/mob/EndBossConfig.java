/*
 * Holds the tuning numbers for several End bosses as public fields, each labelled by its @Comment
 * and saved under the path from getFileName. Other code reads them through the static get, and the
 * @SyncToClient mark sends them to clients as well as the server. Fields are grouped by boss, with
 * three settings at the top that apply to any End boss fight. The stated ranges (such as 0 - 0.95
 * or at least 3) are only text in the labels, since nothing in this class enforces them.
 */
package com.github.ixrotro.trnightmare.config.mob;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

/**
 * Settings of the End bosses: the Unmade King and its shadows, the Gardener, the Astrolabe Engine and
 * the vault pair (Key and Lock). Defaults match the entities' own fallbacks and attribute tables.
 */
@SyncToClient
public class EndBossConfig extends ManasConfig {
    /**
     * Renaming this path points the config at a different file, so settings saved under the old
     * name stop being read.
     */
    @Override
    public String getFileName() {
        return "nightmare/mob/end_bosses";
    }

    public static EndBossConfig get() {
        // Whatever ConfigRegistry.getConfig returns for this class goes straight to the caller,
        // with no fallback here.
        return ConfigRegistry.getConfig(EndBossConfig.class);
    }

    @Comment("Pull a player who falls into the void during an End boss fight back to the arena.")
    public boolean voidRescue = true;
    @Comment("Blocks below the arena floor at which the void rescue triggers.")
    public double voidRescueDepth = 10.0;
    /**
     * At the default 0.3, a rescued player with 40 max health loses 12.
     */
    @Comment("Fraction of max health lost by a rescued player (0 - 0.95).")
    public double voidRescuePenalty = 0.3;

    // --- Unmade King ---
    @Comment("Unmade King: max health.")
    public double kingHealth = 24000.0;
    /**
     * The default 30000 is 1.25 times the King's 24000 max health.
     */
    @Comment("Unmade King: max spiritual health.")
    public double kingSpiritualHealth = 30000.0;
    @Comment("Unmade King: attack damage.")
    public double kingAttack = 450.0;
    @Comment("Unmade King: armor.")
    public double kingArmor = 95.0;
    /**
     * At 0.5 on 24000 max health, a phase ends at 12000.
     */
    @Comment("Unmade King: health fraction that ends a phase.")
    public double kingPhaseHealth = 0.5;
    @Comment("Unmade King: court radius in blocks (at least 6).")
    public int kingCourtRadius = 14;
    @Comment("Unmade King: floating islands around the court (3 - 16).")
    public int kingIslands = 8;
    @Comment("Unmade King: island radius in blocks.")
    public int kingIslandRadius = 7;
    /**
     * 40 ticks is 2 seconds at 20 ticks a second.
     */
    @Comment("Unmade King: ticks of warning before a patch of floor is erased.")
    public int kingEraseWarning = 40;
    /**
     * 160 ticks is 8 seconds.
     */
    @Comment("Unmade King: ticks an erased patch stays gone.")
    public int kingEraseTicks = 160;
    @Comment("Unmade King: depth of an erased patch.")
    public int kingEraseDepth = 6;
    @Comment("Unmade King: patches erased at once.")
    public int kingMaxErased = 6;
    /**
     * Two islands out of the default eight can be gone at once.
     */
    @Comment("Unmade King: islands erased at once.")
    public int kingMaxErasedIslands = 2;
    @Comment("Unmade King: shadows alive at once.")
    public int kingShadows = 4;
    @Comment("Unmade Shadow: max health.")
    public double kingShadowHealth = 500.0;
    /**
     * At the defaults a shadow hits for 0.3 of 450, which is 135.
     */
    @Comment("Unmade Shadow: damage as a fraction of the King's attack.")
    public double kingShadowDamage = 0.3;
    /**
     * 600 ticks is 30 seconds.
     */
    @Comment("Unmade Shadow: lifetime in ticks.")
    public int kingShadowTicks = 600;

    // --- Gardener ---
    @Comment("Gardener: max health.")
    public double gardenerHealth = 15000.0;
    /**
     * The default 16500 is 1.1 times the Gardener's 15000 max health.
     */
    @Comment("Gardener: max spiritual health.")
    public double gardenerSpiritualHealth = 16500.0;
    @Comment("Gardener: attack damage.")
    public double gardenerAttack = 230.0;
    @Comment("Gardener: armor.")
    public double gardenerArmor = 85.0;
    /**
     * At 0.5 on 15000 max health, the grafts grow at 7500.
     */
    @Comment("Gardener: health fraction at which the grafts grow.")
    public double gardenerGraftHealth = 0.5;
    @Comment("Gardener: chorus grafts grown.")
    public int gardenerGrafts = 6;
    @Comment("Gardener: hits a graft takes before it breaks.")
    public int gardenerGraftHits = 3;
    @Comment("Gardener: arena radius in blocks.")
    public double gardenerArena = 15.0;

    // --- Astrolabe Engine ---
    @Comment("Astrolabe Engine: max health.")
    public double astrolabeHealth = 16000.0;
    @Comment("Astrolabe Engine: max spiritual health.")
    public double astrolabeSpiritualHealth = 17500.0;
    @Comment("Astrolabe Engine: attack damage.")
    public double astrolabeAttack = 250.0;
    @Comment("Astrolabe Engine: armor.")
    public double astrolabeArmor = 88.0;
    /**
     * At 0.5 on 16000 max health, the ring phase starts at 8000.
     */
    @Comment("Astrolabe Engine: health fraction at which the ring phase starts.")
    public double astrolabeRingHealth = 0.5;
    /**
     * At 0.6, the ring takes 60 of a 100-point hit while it stands.
     */
    @Comment("Astrolabe Engine: share of damage taken by the ring while it stands (0 - 1).")
    public double astrolabeRingShare = 0.6;
    @Comment("Astrolabe Engine: stars in the first phase (at least 3).")
    public int astrolabeStars = 5;
    /**
     * The ring phase has two more stars than the first phase at the defaults, 7 against 5.
     */
    @Comment("Astrolabe Engine: stars in the ring phase (at least 3).")
    public int astrolabeRingStars = 7;
    @Comment("Astrolabe Engine: arena radius in blocks.")
    public double astrolabeArena = 15.0;

    // --- Vault ---
    @Comment("Vault Key: max health.")
    public double keyHealth = 8000.0;
    @Comment("Vault Key: max spiritual health.")
    public double keySpiritualHealth = 8500.0;
    @Comment("Vault Key: attack damage.")
    public double keyAttack = 220.0;
    @Comment("Vault Key: armor.")
    public double keyArmor = 80.0;
    /**
     * At 0.04 of 8000 max health, 320 damage breaks an unlock attempt.
     */
    @Comment("Vault Key: fraction of max health that breaks an unlock attempt.")
    public double keyUnlockBreak = 0.04;
    @Comment("Vault Lock: max health.")
    public double lockHealth = 9500.0;
    @Comment("Vault Lock: max spiritual health.")
    public double lockSpiritualHealth = 10000.0;
    @Comment("Vault Lock: attack damage.")
    public double lockAttack = 240.0;
    @Comment("Vault Lock: armor.")
    public double lockArmor = 92.0;
    /**
     * At 0.3, a 200-point hit on the front lands as 60.
     */
    @Comment("Vault Lock: damage multiplier for hits on its front.")
    public double lockFrontDamage = 0.3;
    /**
     * This is the third arena radius to default to 15, the same as gardenerArena and
     * astrolabeArena.
     */
    @Comment("Vault arena radius in blocks.")
    public double vaultArena = 15.0;
}
