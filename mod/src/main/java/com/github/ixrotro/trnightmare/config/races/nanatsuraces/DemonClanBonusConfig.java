/*
 * Holds the tunable values for the Nanatsu Demon Clan bonuses: spare hearts per tier with their
 * regrowth and revival settings, and the darkness empowerment bonuses. Values are public fields
 * read from the instance that get() fetches from the ManasCore config registry, and the class is
 * marked for syncing to clients.
 */
package com.github.ixrotro.trnightmare.config.races.nanatsuraces;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

// Tunables for the Nanatsu Demon Clan bonuses.
@SyncToClient
public class DemonClanBonusConfig extends ManasConfig {
    /**
     * A slash-separated path rather than a bare name; the registry uses this as the config's file
     * name.
     */
    @Override
    public String getFileName() { return "nightmare/race/demon_clan_bonuses"; }

    /**
     * Returns the instance the registry holds for this class.
     */
    public static DemonClanBonusConfig get() {
        return ConfigRegistry.getConfig(DemonClanBonusConfig.class);
    }

    /**
     * Governs the spare-heart settings below, from the per-tier counts to regrowth, revival health
     * and grace.
     */
    @Comment(value = "Whether Demon Clan races carry spare hearts that shatter in place of dying.")
    public boolean heartsEnabled = true;

    // Spare hearts per tier.
    @Comment(value = "Spare hearts of a Lower Class Demon.")
    public int lowerClassHearts = 0;
    @Comment(value = "Spare hearts of a Mid Class Demon.")
    public int midClassHearts = 1;
    @Comment(value = "Spare hearts of a High Class Demon.")
    public int highClassHearts = 2;
    @Comment(value = "Spare hearts of a Demon Knight.")
    public int demonKnightHearts = 3;
    @Comment(value = "Spare hearts of a Knight Black.")
    public int knightBlackHearts = 4;
    @Comment(value = "Spare hearts of a Ten Commandment.")
    public int tenCommandmentHearts = 5;
    @Comment(value = "Spare hearts of a Hell Rizer.")
    public int hellRizerHearts = 4;
    @Comment(value = "Spare hearts of a Royal Demon.")
    public int royalDemonHearts = 4;
    @Comment(value = "Spare hearts of a Demon Prince.")
    public int demonPrinceHearts = 7;

    @Comment(value = "Ticks for one shattered heart to regrow (20 ticks = 1 second).")
    public int heartRegrowTicks = 6000;

    @Comment(value = "Fraction of max health a demon is left with when a heart shatters in their place.")
    public double heartReviveHealth = 0.5;

    @Comment(value = "Seconds of near-invulnerability (Resistance V) after a heart shatters.")
    public int heartGraceSeconds = 3;

    @Comment(value = "Whether Demon Clan races grow stronger in darkness: at or below darkLightLevel, at night under the open sky, or anywhere in the Nether or Hell.")
    public boolean darknessEmpowerment = true;

    @Comment(value = "Light level at or below which a demon counts as standing in darkness.")
    public int darkLightLevel = 7;

    @Comment(value = "Attack damage bonus in darkness for a Lower Class Demon (0.1 = +10%).")
    public double darkAttackBase = 0.1;

    @Comment(value = "Extra attack damage bonus in darkness per tier above Lower Class (Mid 1, High 2, Knight/Commandment/Hell Rizer/Royal 3, Knight Black/Prince 4).")
    public double darkAttackPerTier = 0.05;

    @Comment(value = "Movement speed bonus in darkness (0.1 = +10%).")
    public double darkSpeed = 0.1;

    @Comment(value = "Health a demon regenerates each second in darkness.")
    public double darkRegen = 0.5;
}
