package com.github.ixrotro.trnightmare.feature.dragon.form;

import net.minecraft.util.Mth;

/**
 * One-shot body actions a player can play while in dragon form: sniff,
 * drink, eat, grumble, flex, shake, roar, dance, preen, threaten.
 *
 * <p>An action id of {@code 0} means "no action". Each action has a fixed
 * duration in ticks; its progress runs 0..1 over that duration.
 */
public final class DragonActions {

    private DragonActions() {}

    public static final int NONE = 0;
    public static final int SNIFF = 1;
    public static final int DRINK = 2;
    public static final int EAT = 3;
    public static final int GRUMBLE = 4;
    public static final int FLEX = 5;
    public static final int SHAKE = 6;
    public static final int ROAR = 7;
    public static final int DANCE = 8;
    public static final int PREEN = 9;
    public static final int THREATEN = 10;
    /** Low grumble variant. */
    public static final int GRUMBLE_LOW = 11;
    /** Short grumble variant. */
    public static final int GRUMBLE_SHORT = 12;
    /**
     * COUNT must stay one past the highest id and equal the length of TICKS, since ticks() indexes
     * TICKS for every id below it.
     */
    public static final int COUNT = 13;

    /** Duration in ticks of each action, indexed by action id. */
    private static final int[] TICKS = { 0, 100, 110, 60, 50, 80, 32, 44, 60, 70, 50, 56, 30 };

    /** Ticks an action lasts; 0 for {@link #NONE} or an unknown id. */
    public static int ticks(int action) {
        // Negative, zero and ids at or past COUNT all give 0, so callers never index TICKS out of
        // range.
        return action > NONE && action < COUNT ? TICKS[action] : 0;
    }

    /**
     * Progress of an action at a given age, 0..1 while running and clamped; past
     * the duration (or unknown) returns {@code -1} so callers stop sampling.
     */
    public static float progress(int action, float ticks) {
        int len = ticks(action);
        // A negative age gives -1, the same as an action that has ended.
        if (len <= 0 || ticks < 0F) return -1F;
        // Ending at exactly len means progress never reaches 1: SNIFF (100 ticks) gives 0.99 at
        // tick 99 and -1 at tick 100.
        if (ticks >= len) return -1F;
        return Mth.clamp(ticks / len, 0F, 1F);
    }

    /** Rest-posture ids, separate from the one-shot actions. */
    public static final int REST_NONE = 0, REST_SIT = 1, REST_LIE = 2, REST_SLEEP = 3;
}
