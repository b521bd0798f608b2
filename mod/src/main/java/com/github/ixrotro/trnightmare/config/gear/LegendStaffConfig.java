/*
 * Holds the settings for four staffs, Ainz, Fern, Frieren and Megumin, in one config object that
 * callers read through get(). The fields run in alphabetical order, so each staff's values sit
 * together. Units vary from field to field: the class comment puts cooldowns in ticks, while other
 * ints end in Seconds or ChantTicks. Check a field's suffix before changing its value. Casts,
 * shield and chant values are kept apart as separate fields, and none of them reads another here.
 */
package com.github.ixrotro.trnightmare.config.gear;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

/**
 * Settings of the legend staffs: their casts, cooldowns in ticks and shield.
 */
@SyncToClient
public class LegendStaffConfig extends ManasConfig {
    @Override
    public String getFileName() {
        // The file path is distinct from the paths of the other configs in this package, so this
        // config writes its own file.
        return "nightmare/gear/legend_staffs";
    }

    /**
     * Returns the registry's instance with no fallback to defaults.
     */
    public static LegendStaffConfig get() {
        return ConfigRegistry.getConfig(LegendStaffConfig.class);
    }

    /**
     * 200 ticks at 20 per second is 10 seconds, the same span as the default ainzElementalSeconds
     * of 10.
     */
    @Comment("Ainz bolt cooldown.")
    public int ainzBoltCooldown = 200;
    @Comment("Ainz bolt cost.")
    public double ainzBoltCost = 1.0;
    @Comment("Ainz bolt damage.")
    public double ainzBoltDamage = 10.0;
    @Comment("Ainz bolt range.")
    public double ainzBoltRange = 8.0;
    @Comment("Ainz elemental cooldown.")
    public int ainzElementalCooldown = 200;
    @Comment("Ainz elemental cost.")
    public double ainzElementalCost = 1.0;
    @Comment("Ainz elemental seconds.")
    public int ainzElementalSeconds = 10;
    @Comment("Ainz undead radius.")
    public double ainzUndeadRadius = 8.0;
    /**
     * At the default 1.0 this multiplier leaves the value it scales unchanged. At 1.5, a value of
     * 10 would become 15.
     */
    @Comment("Fern ambush multiplier.")
    public double fernAmbushMultiplier = 1.0;
    @Comment("Fern barrage cooldown.")
    public int fernBarrageCooldown = 200;
    @Comment("Fern barrage cost.")
    public double fernBarrageCost = 1.0;
    @Comment("Fern bolt damage.")
    public double fernBoltDamage = 10.0;
    @Comment("Fern bolts.")
    public int fernBolts = 5;
    @Comment("Fern hide cooldown.")
    public int fernHideCooldown = 200;
    @Comment("Fern hide level.")
    public int fernHideLevel = 3;
    @Comment("Fern hide radius.")
    public double fernHideRadius = 8.0;
    @Comment("Fern hide seconds.")
    public int fernHideSeconds = 10;
    @Comment("Fern range.")
    public double fernRange = 8.0;
    /**
     * Defaults to 0, while the other Frieren ints default to 200 or 10.
     */
    @Comment("Frieren concealment.")
    public int frierenConcealment = 0;
    @Comment("Frieren shield cooldown.")
    public int frierenShieldCooldown = 200;
    @Comment("Frieren shield cost.")
    public double frierenShieldCost = 1.0;
    @Comment("Frieren shield health.")
    public double frierenShieldHealth = 10.0;
    @Comment("Frieren shield per projectile.")
    public double frierenShieldPerProjectile = 1.0;
    @Comment("Frieren shield radius.")
    public double frierenShieldRadius = 8.0;
    @Comment("Frieren shield seconds.")
    public int frierenShieldSeconds = 10;
    @Comment("Frieren spell cost.")
    public double frierenSpellCost = 1.0;
    @Comment("Frieren spell damage.")
    public double frierenSpellDamage = 10.0;
    @Comment("Frieren zoltraak cooldown.")
    public int frierenZoltraakCooldown = 200;
    @Comment("Frieren zoltraak cost.")
    public double frierenZoltraakCost = 1.0;
    @Comment("Frieren zoltraak damage.")
    public double frierenZoltraakDamage = 10.0;
    @Comment("Frieren zoltraak range.")
    public double frierenZoltraakRange = 8.0;
    @Comment("Megumin breaks blocks.")
    public boolean meguminBreaksBlocks = true;
    /**
     * 100 ticks at 20 per second is a 5-second chant. Megumin's other timed field,
     * meguminCollapseSeconds, counts in seconds.
     */
    @Comment("Megumin chant ticks.")
    public int meguminChantTicks = 100;
    @Comment("Megumin collapse seconds.")
    public int meguminCollapseSeconds = 10;
    /**
     * The default 40.0 is four times the 10.0 that every other damage field in this class defaults
     * to.
     */
    @Comment("Megumin damage.")
    public double meguminDamage = 40.0;
    @Comment("Megumin once per day.")
    public boolean meguminOncePerDay = true;
    @Comment("Megumin radius.")
    public double meguminRadius = 8.0;
    /**
     * The default 64.0 is eight times the 8.0 that meguminRadius and the other staffs' range
     * fields default to.
     */
    @Comment("Megumin range.")
    public double meguminRange = 64.0;
}
