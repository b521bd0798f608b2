/*
 * Holds the settings for the sacred treasure weapons in one config object that callers read
 * through get(). The fields run in alphabetical order, so each treasure's values sit together.
 * Several treasures have a plain field and an owner field with equal defaults: Aldan amplify,
 * Herritt invasion seconds, and Lostvayne clones and seconds. There is also one shared ownerPower.
 * Cooldowns default to 200 ticks, seconds fields to 10, and damage fields to 10.0.
 */
package com.github.ixrotro.trnightmare.config.gear;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

/**
 * Settings of the sacred treasures' weapon arts (Rhitta, Gideon, Lostvayne, Courechouse, Aldan and the rest):
 * ranges, damage, cooldowns in ticks and the owner scaling.
 */
@SyncToClient
public class SacredTreasureConfig extends ManasConfig {
    @Override
    public String getFileName() {
        // The path must stay distinct from the sibling gear configs so that each class keeps its
        // own file.
        return "nightmare/gear/sacred_treasures";
    }

    /**
     * Returns the registry's instance with no fallback to defaults.
     */
    public static SacredTreasureConfig get() {
        return ConfigRegistry.getConfig(SacredTreasureConfig.class);
    }

    /**
     * aldanAmplify and aldanOwnerAmplify both default to 1.0, so the plain and owner variants
     * start equal until one of them is changed.
     */
    @Comment("Aldan amplify.")
    public double aldanAmplify = 1.0;
    @Comment("Aldan owner amplify.")
    public double aldanOwnerAmplify = 1.0;
    /**
     * 200 ticks at 20 per second is a 10-second cooldown. The aldanSentryTicks default of 100 is 5
     * seconds.
     */
    @Comment("Aldan sentry cooldown.")
    public int aldanSentryCooldown = 200;
    @Comment("Aldan sentry damage.")
    public double aldanSentryDamage = 10.0;
    @Comment("Aldan sentry interval.")
    public int aldanSentryInterval = 20;
    @Comment("Aldan sentry range.")
    public double aldanSentryRange = 8.0;
    @Comment("Aldan sentry ticks.")
    public int aldanSentryTicks = 100;
    @Comment("Aldan star cooldown.")
    public int aldanStarCooldown = 200;
    @Comment("Aldan star damage.")
    public double aldanStarDamage = 10.0;
    @Comment("Aldan star radius.")
    public double aldanStarRadius = 8.0;
    @Comment("Aldan star range.")
    public double aldanStarRange = 8.0;
    @Comment("Courechouse fox cooldown.")
    public int courechouseFoxCooldown = 200;
    @Comment("Courechouse fox players.")
    public boolean courechouseFoxPlayers = true;
    @Comment("Courechouse fox range.")
    public double courechouseFoxRange = 8.0;
    @Comment("Courechouse fox seconds.")
    public int courechouseFoxSeconds = 10;
    @Comment("Courechouse owner lifesteal.")
    public double courechouseOwnerLifesteal = 1.0;
    @Comment("Courechouse pull.")
    public double courechousePull = 1.0;
    @Comment("Courechouse strike cooldown.")
    public int courechouseStrikeCooldown = 200;
    @Comment("Courechouse strike damage.")
    public double courechouseStrikeDamage = 10.0;
    @Comment("Courechouse strike range.")
    public double courechouseStrikeRange = 8.0;
    @Comment("Gideon quake cooldown.")
    public int gideonQuakeCooldown = 200;
    @Comment("Gideon quake damage.")
    public double gideonQuakeDamage = 10.0;
    @Comment("Gideon quake spikes.")
    public int gideonQuakeSpikes = 8;
    @Comment("Gideon shock radius.")
    public double gideonShockRadius = 8.0;
    /**
     * Written as a fraction, like lostvayneEpShare: 0.25 is a quarter and 1.0 is the whole amount.
     */
    @Comment("Gideon shock share.")
    public double gideonShockShare = 0.25;
    @Comment("Gideon throw cooldown.")
    public int gideonThrowCooldown = 200;
    @Comment("Gideon throw damage.")
    public double gideonThrowDamage = 10.0;
    @Comment("Gideon throw range.")
    public double gideonThrowRange = 8.0;
    @Comment("Herritt confusion seconds.")
    public int herrittConfusionSeconds = 10;
    @Comment("Herritt damage.")
    public double herrittDamage = 10.0;
    @Comment("Herritt invasion cooldown.")
    public int herrittInvasionCooldown = 200;
    @Comment("Herritt invasion seconds.")
    public int herrittInvasionSeconds = 10;
    @Comment("Herritt owner invasion seconds.")
    public int herrittOwnerInvasionSeconds = 10;
    /**
     * herrittPierce is a double, while LegendGunConfig.jackalPierce is an int, so the two pierce
     * settings accept different kinds of value.
     */
    @Comment("Herritt pierce.")
    public double herrittPierce = 1.0;
    @Comment("Herritt range.")
    public double herrittRange = 8.0;
    @Comment("Lostvayne cooldown.")
    public int lostvayneCooldown = 200;
    @Comment("Lostvayne ep share.")
    public double lostvayneEpShare = 0.25;
    @Comment("Lostvayne hellblaze seconds.")
    public int lostvayneHellblazeSeconds = 10;
    /**
     * Clone counts are ints. lostvayneMaxClones and lostvayneOwnerMaxClones both default to 3, and
     * the plain and owner seconds both default to 10, so changing only one variant makes the pair
     * differ.
     */
    @Comment("Lostvayne max clones.")
    public int lostvayneMaxClones = 3;
    @Comment("Lostvayne owner max clones.")
    public int lostvayneOwnerMaxClones = 3;
    @Comment("Lostvayne owner seconds.")
    public int lostvayneOwnerSeconds = 10;
    @Comment("Lostvayne seconds.")
    public int lostvayneSeconds = 10;
    /**
     * At the default 1.0, this multiplier leaves the value it scales unchanged.
     */
    @Comment("Owner power.")
    public double ownerPower = 1.0;
    @Comment("Rhitta cleave cooldown.")
    public int rhittaCleaveCooldown = 200;
    @Comment("Rhitta cleave damage.")
    public double rhittaCleaveDamage = 10.0;
    /**
     * 90 degrees is a quarter turn, and 360 would be a full circle.
     */
    @Comment("Rhitta cleave degrees.")
    public double rhittaCleaveDegrees = 90.0;
    @Comment("Rhitta cleave length.")
    public double rhittaCleaveLength = 6.0;
    @Comment("Rhitta night power.")
    public double rhittaNightPower = 1.0;
    /**
     * At the defaults, the noon power of 2.0 is double the night power of 1.0.
     */
    @Comment("Rhitta noon power.")
    public double rhittaNoonPower = 2.0;
    @Comment("Rhitta throw cooldown.")
    public int rhittaThrowCooldown = 200;
    @Comment("Rhitta throw damage.")
    public double rhittaThrowDamage = 10.0;
    @Comment("Rhitta throw range.")
    public double rhittaThrowRange = 8.0;
    /**
     * Stored as an int, unlike the double power fields above it, so it takes whole steps only.
     */
    @Comment("Rhitta weight burden.")
    public int rhittaWeightBurden = 1;
}
