package com.github.ixrotro.trnightmare.entity.ai.combat;

import java.util.function.Predicate;

/**
 * A single move, described as data rather than as overridden methods.
 *
 * <p>Phase durations, charge, range bracket and where the move is legal are fields on a
 * {@code CombatMove}. The only behaviour attached is the {@link Handler}, which receives
 * a {@link CombatContext}.
 *
 * <p>Built through {@link #builder}; immutable once {@link Builder#build() built}.
 */
public final class CombatMove {

    /** What a move is <em>for</em>. */
    public enum Kind {
        MELEE, AREA, MOVEMENT, BREATH, RANGED, ULTIMATE, DEFENSIVE
    }

    /**
     * Phases run in numeric order, start then active then stop; PHASE_NONE means no move is
     * running.
     */
    public static final int PHASE_NONE = 0;
    public static final int PHASE_START = 1;   // windup / animation lead-in
    public static final int PHASE_ACTIVE = 2;  // the part that actually hurts or acts
    public static final int PHASE_STOP = 3;    // recovery

    /** Stable identifier of the move. */
    public final int id;
    public final String name;
    public final Kind kind;

    /** Phase durations in ticks. */
    public final int startTicks;
    public final int activeTicks;
    public final int stopTicks;

    /**
     * Charge levels beyond zero, 0 when the move fires immediately. Each level adds
     * {@code chargeTicks} to the start-up.
     */
    public final int chargeLevels;
    public final int chargeTicks;

    /** Distance bracket, in blocks. {@code minRange} is the close boundary, {@code maxRange} the far. */
    public final double minRange;
    public final double maxRange;

    /** Where the move is legal. */
    public final boolean ground;
    public final boolean air;

    /** Cooldown in ticks. */
    public final int cooldown;

    /** Selection weight. */
    public final float weight;

    /** Context-specific condition for using the move. */
    public final Predicate<CombatContext> condition;
    public final Handler handler;

    /** Behaviour for each phase. Every method has a default so a move overrides only what it cares about. */
    public interface Handler {
        default void onStart(CombatContext ctx) {}

        default void onTick(CombatContext ctx) {}

        default void onStop(CombatContext ctx) {}

        /**
         * Return true to end {@link #PHASE_ACTIVE} early.
         */
        default boolean endActive(CombatContext ctx) {
            return false;
        }
    }

    /**
     * Copies every builder field, so later builder calls never change a move that is already
     * built.
     */
    private CombatMove(Builder b) {
        this.id = b.id;
        this.name = b.name;
        this.kind = b.kind;
        this.startTicks = b.startTicks;
        this.activeTicks = b.activeTicks;
        this.stopTicks = b.stopTicks;
        this.chargeLevels = b.chargeLevels;
        this.chargeTicks = b.chargeTicks;
        this.minRange = b.minRange;
        this.maxRange = b.maxRange;
        this.ground = b.ground;
        this.air = b.air;
        this.cooldown = b.cooldown;
        this.weight = b.weight;
        this.condition = b.condition;
        this.handler = b.handler;
    }

    /** True for every kind except {@link Kind#DEFENSIVE}. */
    public boolean offensive() {
        return this.kind != Kind.DEFENSIVE;
    }

    /** Total ticks the start-up occupies at {@code charge}. */
    public int startTicks(int charge) {
        // Negative charge counts as zero. With startTicks 5, chargeTicks 4 and charge 3 the
        // start-up is 5 + 3 × 4 = 17 ticks.
        return this.startTicks + Math.max(0, charge) * this.chargeTicks;
    }

    public static Builder builder(int id, String name, Kind kind) {
        return new Builder(id, name, kind);
    }

    public static final class Builder {
        private final int id;
        private final String name;
        private final Kind kind;
        /**
         * Defaults: 5/2/8 phase ticks, no charge, 0–3 block range, ground only, 20-tick cooldown,
         * weight 1, always allowed, no-op handler.
         */
        private int startTicks = 5;
        private int activeTicks = 2;
        private int stopTicks = 8;
        private int chargeLevels = 0;
        private int chargeTicks = 0;
        private double minRange = 0.0;
        private double maxRange = 3.0;
        private boolean ground = true;
        private boolean air = false;
        private int cooldown = 20;
        private float weight = 1.0F;
        private Predicate<CombatContext> condition = ctx -> true;
        private Handler handler = new Handler() {};

        private Builder(int id, String name, Kind kind) {
            this.id = id;
            this.name = name;
            this.kind = kind;
        }

        /**
         * Values are stored as given, with no check for negative durations.
         */
        public Builder phases(int start, int active, int stop) {
            this.startTicks = start;
            this.activeTicks = active;
            this.stopTicks = stop;
            return this;
        }

        /**
         * chargeTicks defaults to 0, so levels set without ticks add no start-up time.
         */
        public Builder charge(int levels, int ticksPerLevel) {
            this.chargeLevels = levels;
            this.chargeTicks = ticksPerLevel;
            return this;
        }

        /**
         * Not validated, so min greater than max leaves an empty bracket.
         */
        public Builder range(double min, double max) {
            this.minRange = min;
            this.maxRange = max;
            return this;
        }

        /**
         * Passing false for both leaves the move with nowhere it is legal.
         */
        public Builder where(boolean ground, boolean air) {
            this.ground = ground;
            this.air = air;
            return this;
        }

        public Builder cooldown(int ticks) {
            this.cooldown = ticks;
            return this;
        }

        public Builder weight(float weight) {
            this.weight = weight;
            return this;
        }

        public Builder when(Predicate<CombatContext> condition) {
            this.condition = condition;
            return this;
        }

        public Builder handler(Handler handler) {
            this.handler = handler;
            return this;
        }

        /**
         * Can be called repeatedly; each call returns an independent move taken from the builder's
         * current state.
         */
        public CombatMove build() {
            return new CombatMove(this);
        }
    }

}
