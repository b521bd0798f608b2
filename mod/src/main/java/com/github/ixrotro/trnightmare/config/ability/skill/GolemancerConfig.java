/*
 * Holds Golemancer's tunables for acquisition, extra golem slots, cheaper creation, nation work,
 * recharging and sight, as public fields with defaults and @Comment texts, and has no logic beyond
 * lookup. The static get() returns the ConfigRegistry instance, or a lazily built default instance
 * when none is registered, so it never returns null.
 */
package com.github.ixrotro.trnightmare.config.ability.skill;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

@SyncToClient
public class GolemancerConfig extends ManasConfig {

    /**
     * The JVM builds INSTANCE only on first access, which happens only when the registry lookup
     * returns null.
     */
    private static final class Fallback {
        private static final GolemancerConfig INSTANCE = new GolemancerConfig();
    }

    @Override
    public String getFileName() {
        return "nightmare/ability/skill/nightmare_extra/golemancer";
    }

    public static GolemancerConfig get() {
        GolemancerConfig config = ConfigRegistry.getConfig(GolemancerConfig.class);
        return config != null ? config : Fallback.INSTANCE;
    }

    // -------------------- Acquisition --------------------
    @Comment("Golemancer is gained after making this many golems or dolls with Golem Creation or Doll Creation. 0 turns this path off.")
    public int acquireCreations = 5;

    @Comment("Golemancer is gained when Golem Creation is mastered.")
    public boolean acquireOnGolemCreationMastery = true;

    // -------------------- Golem Slots --------------------
    @Comment("Golem Slots: extra golem slots while you have Golemancer.")
    public int bonusSlots = 2;

    @Comment("Golem Slots: extra golem slots once Golemancer is mastered.")
    public int masteredBonusSlots = 4;

    // -------------------- Efficient Assembly --------------------
    @Comment("Efficient Assembly: Golem and Doll Creation Magicule cost multiplier (0.75 = 25% cheaper).")
    public double creationCostMultiplier = 0.75;

    /**
     * At 0.7, a golem that would lose 10 Core Charge loses 7.
     */
    @Comment("Efficient Assembly: Core Charge drain multiplier of your golems and dolls (0.7 = 30% slower).")
    public double drainMultiplier = 0.7;

    // -------------------- Workshop Hand --------------------
    @Comment("Workshop Hand: in a nation, your golems in a work group need no handler.")
    public boolean waiveHandler = true;

    @Comment("Workshop Hand: work speed bonus of your golems and dolls in a nation (0.15 = +15%).")
    public double workSpeedBonus = 0.15;

    // -------------------- Resonance Pulse --------------------
    @Comment("Resonance Pulse: golems and dolls within this many blocks are recharged.")
    public double pulseRadius = 16.0;

    /**
     * While held, the pulse spends 200 Magicules a second, and at 1.0 charge per Magicule that
     * gives 200 Core Charge a second across golems within 16 blocks.
     */
    @Comment("Resonance Pulse: Magicules spent per second while held.")
    public double pulseMagiculePerSecond = 200.0;

    @Comment("Resonance Pulse: Core Charge given per Magicule spent.")
    public double pulseChargePerMagicule = 1.0;

    // -------------------- Golem Sight --------------------
    @Comment("Golem Sight: your golems and dolls within this many blocks are outlined through walls.")
    public double sightRange = 64.0;

    /**
     * A Core Overcharge stall of 10 seconds lasts 5 seconds once mastered.
     */
    @Comment("Mastery: multiplier on the Core Overcharge stall of your golems (0.5 = half as long).")
    public double masteredStallMultiplier = 0.5;
}
