/*
 * Holds the tunable numbers for one race's skills and for the height and attack scaling of its
 * three variants. ManasCore stores them under the path from getFileName, and @SyncToClient makes
 * clients receive the same values. Code reads them through get(), which returns the registry's
 * instance unchanged. Unlike DivineLightningConfig there is no local fallback, so callers get
 * whatever the registry holds. Fields are public and mutable, and their initial values are the
 * defaults a fresh instance carries.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

/**
 * Balance config for the Disaster race (Fairy Prince and its evolutions):
 * the Gloxinia, King and Dahlia variants.
 */
@SyncToClient
public class DisasterConfig extends ManasConfig {
    /**
     * Changing this string changes the config file name ManasCore associates with this class.
     */
    @Override
    public String getFileName() {
        return "nightmare/ability/skill/nightmare_intrinsic/disaster";
    }

    /** The balance the Disaster race is read from. */
    public static DisasterConfig get() {
        return ConfigRegistry.getConfig(DisasterConfig.class);
    }

    @Comment("Gloxinia, Servant: magicule cost to raise the Plant Golem.")
    public double servantCost = 5000.0;

    /**
     * At 20 ticks per second, the default 200 ticks is a 10-second cooldown.
     */
    @Comment("Gloxinia, Servant: cooldown in ticks after raising the Plant Golem.")
    public int servantCooldown = 200;

    @Comment("Gloxinia, Servant: the Plant Golem's health.")
    public double servantHealth = 100.0;

    @Comment("Gloxinia, Servant: the Plant Golem's melee damage.")
    public double servantDamage = 20.0;

    @Comment("Gloxinia, Servant: the Plant Golem's movement speed.")
    public double servantSpeed = 0.32;

    /**
     * The default revive cost of 20,000 is four times the 5,000 spent to raise the golem in the
     * first place, so each revive drains far more than the first summon.
     */
    @Comment("Gloxinia, Servant: magicule the user spends each time the Plant Golem revives itself.")
    public double servantReviveCost = 20_000.0;

    /**
     * The default 40 ticks is 2 seconds of regrowth.
     */
    @Comment("Gloxinia, Servant: ticks the Plant Golem spends regrowing, rooted and untouchable, "
            + "after it sprouts or revives.")
    public int servantRegrowTicks = 40;

    @Comment("Gloxinia, Servant: how far the Plant Golem may fall behind before it reroots "
            + "beside the user.")
    public double servantLeash = 24.0;

    @Comment("King, Status Promotion: magicule cost.")
    public double promotionCost = 2000.0;

    @Comment("King, Status Promotion: cooldown in ticks.")
    public int promotionCooldown = 100;

    @Comment("King, Status Promotion: levels added to each negative effect on the target.")
    public int promotionLevels = 2;

    @Comment("King, Status Promotion: range at which a target can be chosen.")
    public double promotionRange = 24.0;

    @Comment("King, Power Condense: magicule cost to condense the bead.")
    public double condenseCost = 3000.0;

    @Comment("King, Power Condense: magicule spent each second the bead is held.")
    public double condenseUpkeep = 150.0;

    /**
     * Cooldowns in this class are counted in ticks, so 60 is 3 seconds; the Divine Lightning
     * config counts its cooldowns in seconds instead.
     */
    @Comment("King, Power Condense: cooldown in ticks after the bead disperses.")
    public int condenseCooldown = 60;

    @Comment("King, Power Condense: water damage the bead deals.")
    public double condenseDamage = 80.0;

    /**
     * With the defaults, one target can be struck at most once per 10 ticks, that is twice a
     * second, for up to 2 × 80 = 160 damage a second.
     */
    @Comment("King, Power Condense: ticks before the bead can strike the same target again.")
    public int condenseHitInterval = 10;

    @Comment("King, Power Condense: farthest the bead can be sent from the user.")
    public double condenseRange = 24.0;

    /**
     * At the default 1.4 blocks per tick, the bead covers its full 24-block range in about 17
     * ticks.
     */
    @Comment("King, Power Condense: bead speed in blocks per tick.")
    public double condenseSpeed = 1.4;

    @Comment("King, Power Condense: radius around the bead that it strikes.")
    public double condenseRadius = 0.7;

    /**
     * Size and attack values are multipliers where 1.0 means normal, so 0.6 is 60% and Dahlia's
     * 1.2 is 20% above normal.
     */
    @Comment("Fairy Prince and its evolutions: height relative to a normal player for the King "
            + "variant (0.6 = 60%). Replaces the race's own size bonus.")
    public double kingSize = 0.6;

    /**
     * With the defaults, a King-variant player stays at 0.6 of normal height until fully a Fairy
     * King, when the trueKingSize of 1.0 brings it back to normal height.
     */
    @Comment("True Fairy King: height relative to a normal player for the King variant "
            + "(overrides kingSize once fully a Fairy King).")
    public double trueKingSize = 1.00;

    @Comment("Fairy Prince and its evolutions: attack damage relative to normal for the King "
            + "variant.")
    public double kingAttack = 0.6;

    @Comment("Fairy Prince and its evolutions: height relative to a normal player for the "
            + "Gloxinia variant.")
    public double gloxiniaSize = 0.6;

    @Comment("Fairy Prince and its evolutions: attack damage relative to normal for the "
            + "Gloxinia variant.")
    public double gloxiniaAttack = 0.6;

    @Comment("Fairy Prince and its evolutions: height relative to a normal player for the Dahlia "
            + "variant.")
    public double dahliaSize = 1.2;

    @Comment("Fairy Prince and its evolutions: attack damage relative to normal for the Dahlia "
            + "variant.")
    public double dahliaAttack = 1.2;
}
