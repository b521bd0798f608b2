/*
 * A fixed table of demon arts, each constant carrying the id, cost, cast, cooldown and life values
 * passed to its constructor. byIndex maps a position in declaration order to an art and falls back
 * to INFERNAL_BREATH when out of range.
 */
package com.github.ixrotro.trnightmare.ability.magic.demon;

/**
 * The demon arts. Each entry carries its id, magicule cost, cast time, cooldown and life.
 */
public enum DemonArt {


    /**
     * Columns are, in order: id, cost, cast, cooldown, life.
     */
    INFERNAL_BREATH("infernal_breath",  3000,   10,  8,  54),
    DARK_SNOW("dark_snow",              4000,   18, 12,  0),
    DARK_NEBULA("dark_nebula",          6000,   30, 18,  0),
    GREY_RAY("grey_ray",                3500,   20,  8,  14),
    VOID_RAY("void_ray",                8000,   30, 20,  54),
    DARK_BURN("dark_burn",              4000,   10, 9,  30),

    DEAD_END("dead_end",                12000,  36, 40,  0),
    GOKUENCHO("gokuencho",              15000,  24, 25,  0),
    KAIJINRYU("kaijinryu",              40000,   50, 120,  0);

    /**
     * Cached once because values() returns a new array on each call; the order follows declaration
     * order, so reordering the constants changes what byIndex returns.
     */
    private static final DemonArt[] VALUES = values();

    private final String id;
    private final double cost;
    private final int cast;
    private final int cooldown;
    private final int life;

    DemonArt(String id, double cost, int cast, int cooldown, int life) {
        this.id = id;
        this.cost = cost;
        this.cast = cast;
        this.cooldown = cooldown;
        this.life = life;
    }

    public String id() {
        return id;
    }

    public double cost() {
        return cost;
    }

    public int cast() {
        return cast;
    }

    public int cooldown() {
        return cooldown;
    }

    public int life() {
        return life;
    }

    public static DemonArt byIndex(int index) {
        // There are nine constants, so only 0–8 are valid; byIndex(-1) or byIndex(9) yield
        // INFERNAL_BREATH.
        return index >= 0 && index < VALUES.length ? VALUES[index] : INFERNAL_BREATH;
    }
}
