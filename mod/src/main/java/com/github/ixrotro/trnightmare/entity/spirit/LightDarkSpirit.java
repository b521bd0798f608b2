package com.github.ixrotro.trnightmare.entity.spirit;

import net.minecraft.world.phys.Vec3;

/** Shared runtime for the Light/Darkness spirit templates. */
public interface LightDarkSpirit {
    int ACTION_NONE = 0;
    int ACTION_MELEE = 1;
    /** Darkness: straight cannon beam. */
    int ACTION_BEAM = 2;
    /** Light: sunlight sphere / Darkness: true-darkness pulse. */
    int ACTION_AREA = 3;
    /** Light: light rain of falling strikes. */
    int ACTION_RAIN = 4;
    /** Summon Mediums to the fight. */
    int ACTION_CALL = 5;

    int BEAM_LIFE = 10;
    /**
     * The beam fires at this tick, and the total active time is 22.
     */
    int CANNON_WINDUP = 12;
    // Area attack timings: windup, detonation, linger
    int FLARE_WINDUP = 14;
    int FLARE_LIFE = 30;
    int DARK_PULSES = 5;
    int DARK_PULSE_TICKS = 8;
    /**
     * 5 * 8 + 10 = 50. The first pulse comes at tick 10, then one every 8 ticks.
     */
    int DARK_LIFE = DARK_PULSES * DARK_PULSE_TICKS + 10;
    int RAIN_SHAFTS = 8;
    int RAIN_STEP = 3;
    int RAIN_SHAFT_LIFE = 12;
    /**
     * 8 * 3 + 12 = 36. The last shaft starts at tick 21 and lasts 12 ticks.
     */
    int RAIN_LIFE = RAIN_SHAFTS * RAIN_STEP + RAIN_SHAFT_LIFE;
    int CALL_LIFE = 16;

    boolean darkSpirit();

    int spiritAction();

    float spiritActionAge(float partialTick);

    int spiritActionStart();

    Vec3 spiritActionAt();
}
