/*
 * Holds the Ventriloquist skill's tunables as flat public fields, one group per ability: Take the
 * Strings, Marionette Strings, Doll Theater, Strings Attached and Recall. get() returns the
 * registered instance or, when none is registered, a default one that the Fallback holder builds
 * once. Shares are fractions of one and ranges are in blocks. Intervals are in ticks, except the
 * Doll Theater cooldown, which is in seconds.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

/**
 * Config for the Ventriloquist's strings, dolls and golems.
 */
@SyncToClient
public class VentriloquistConfig extends ManasConfig {
    @Override
    public String getFileName() {
        return "nightmare/ability/skill/nightmare_unique/ventriloquist";
    }

    public static VentriloquistConfig get() {
        VentriloquistConfig registered = ConfigRegistry.getConfig(VentriloquistConfig.class);
        return registered != null ? registered : Fallback.INSTANCE;
    }

    private static final class Fallback {
        private static final VentriloquistConfig INSTANCE = new VentriloquistConfig();
    }

    /**
     * The 32-block pick reach is half the 64-block break distance, so a controlled doll can be
     * taken well past the range where it could be picked.
     */
    @Comment("Take the Strings: reach in blocks when picking the doll or golem to control.")
    public double stringsPickRange = 32.0D;

    @Comment("Take the Strings: control breaks when the doll or golem gets farther than this many blocks from your body.")
    public double stringsMaxDistance = 64.0D;

    @Comment("Take the Strings: Magicules spent per second while in control.")
    public double stringsMagiculePerSecond = 10.0D;

    /**
     * At 0.2, for a body with 20 max health, a single hit of 4 or more snaps control back.
     */
    @Comment("Take the Strings: a single hit on your body of at least this share of your max health snaps you back (0.2 = 20%).")
    public double stringsSnapBackShare = 0.2D;

    @Comment("Take the Strings: ticks between attacks of the controlled doll or golem.")
    public int stringsAttackTicks = 10;

    @Comment("Marionette Strings: reach in blocks; the strings break past this distance or without line of sight.")
    public double marionetteRange = 24.0D;

    /**
     * With 10,000 EP of your own, only targets below 5,000 EP qualify. At marionetteCostShare
     * 0.02, a 4,000-EP target then costs 80 magicules a second.
     */
    @Comment("Marionette Strings: the target's EP must be below this share of yours (0.5 = 50%).")
    public double marionetteEpShare = 0.5D;

    @Comment("Marionette Strings: Magicules spent per second, as a share of the target's EP (0.02 = 2%).")
    public double marionetteCostShare = 0.02D;

    /**
     * 0.35 blocks per tick is 7 blocks per second at 20 ticks per second.
     */
    @Comment("Marionette Strings: top speed in blocks per tick the target is dragged at.")
    public double marionetteSpeed = 0.35D;

    @Comment("Marionette Strings: ticks between the target's forced attacks.")
    public int marionetteAttackTicks = 15;

    @Comment("Doll Theater: your dolls within this many blocks join in.")
    public double theaterRadius = 24.0D;

    /**
     * With 3 dolls and a 10-tick step, two gaps separate the first strike from the last, about 20
     * ticks.
     */
    @Comment("Doll Theater: how many dolls perform at most.")
    public int theaterDolls = 3;

    @Comment("Doll Theater: cooldown in seconds.")
    public int theaterCooldownSeconds = 30;

    @Comment("Doll Theater: damage multiplier of each doll's strike.")
    public double theaterDamageMultiplier = 1.5D;

    @Comment("Doll Theater: ticks between one doll's strike and the next doll's entrance.")
    public int theaterStepTicks = 10;

    @Comment("Strings Attached: your dolls and golems within this many blocks are empowered and can take hits for you.")
    public double attachedRadius = 24.0D;

    @Comment("Strings Attached: damage bonus of your dolls and golems (0.2 = +20%).")
    public double attachedDamageBonus = 0.2D;

    /**
     * At 0.3, a 10-damage hit sends 3 damage to the nearest doll and leaves 7 with you.
     */
    @Comment("Strings Attached: share of each hit on you that your nearest doll takes instead (0.3 = 30%).")
    public double attachedRedirectShare = 0.3D;

    /**
     * The 128-block radius is twice the Take the Strings break distance, so Recall reaches dolls
     * beyond the range where control holds.
     */
    @Comment("Recall: your dolls and golems within this many blocks are pulled back to you.")
    public double recallRadius = 128.0D;
}
