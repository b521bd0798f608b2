package com.github.ixrotro.trnightmare.feature.life;

import com.github.ixrotro.trnightmare.config.mechanic.SubordinateLifeConfig;

import java.util.Locale;

/**
 * A temporary condition a subordinate can be in. Each has a pull on the mood, a talk chance,
 * a positive or negative feel, a display color and a configured default duration.
 *
 * <p>{@link #CONTENT} {@linkplain #opposes(Condition) opposes} {@link #STRESSED},
 * {@link #BROKEN} and {@link #GRIEVING}.
 */
public enum Condition {
    /**
     * byId resolves stored ordinals, so reordering or removing constants changes what saved ids
     * mean; add new ones at the end. The arguments are mood pull, talk chance, positive, and ARGB
     * color; CONTENT's 1f/20f is 0.05.
     */
    CONTENT(10f, 1f / 20f, true, 0xFFA5F0C9),
    STRESSED(-15f, -0.08f, false, 0xFFFFB36B),
    GRIEVING(-30f, -0.12f, false, 0xFF8FA6D8),
    TRAUMATIZED(-25f, -0.12f, false, 0xFFB07AD8),
    INSPIRED(20f, 0.08f, true, 0xFFFFE27A),
    OBSESSED(-5f, -0.05f, false, 0xFFD86AA8),
    LOVESICK(5f, 0f, true, 0xFFFF8FB6),
    BROKEN(-45f, -0.25f, false, 0xFF6A6A78),
    JEALOUS(-15f, -0.08f, false, 0xFF8FD18A),
    HOMESICK(-15f, -0.05f, false, 0xFFC9C38A);

    /** Pull an active condition has on the mood. */
    private final float moodPull;
    /** Base talk chance modifier - positive to encourage talk, negative to discourage it. */
    private final float talkChance;
    /** Whether this is a positive condition. */
    private final boolean positive;
    /** Display color (ARGB). */
    private final int color;

    Condition(float moodPull, float talkChance, boolean positive, int color) {
        this.moodPull = moodPull;
        this.talkChance = talkChance;
        this.positive = positive;
        this.color = color;
    }

    public float moodPull() {
        return moodPull;
    }

    /** Talk chance modifier for {@code action}: LOVESICK favours FLIRT and HUG, GRIEVING
     *  discourages JOKE, TRAUMATIZED discourages TRAIN and INSPIRED favours it; otherwise the
     *  base value. */
    public float talkChance(TalkAction action) {
        // These values replace the base chance; they are not added to it. LOVESICK's base of 0
        // becomes 0.15 for FLIRT.
        if (this == LOVESICK && (action == TalkAction.FLIRT || action == TalkAction.HUG)) return 0.15f;
        if (this == GRIEVING && action == TalkAction.JOKE) return -0.25f;
        if (this == TRAUMATIZED && action == TalkAction.TRAIN) return -0.25f;
        if (this == INSPIRED && action == TalkAction.TRAIN) return 0.15f;
        return talkChance;
    }

    public boolean positive() {
        return positive;
    }

    public int color() {
        return color;
    }

    /** Default game ticks a fresh condition of this kind lasts, from
     *  {@link SubordinateLifeConfig#get()}. */
    public int defaultTicks() {
        SubordinateLifeConfig.Conditions c = SubordinateLifeConfig.get().conditions;
        // The switch has no default, so a new constant will not compile until it has a case and a
        // config field.
        return switch (this) {
            case CONTENT -> c.contentTicks;
            case STRESSED -> c.stressedTicks;
            case GRIEVING -> c.grievingTicks;
            case TRAUMATIZED -> c.traumatizedTicks;
            case INSPIRED -> c.inspiredTicks;
            case OBSESSED -> c.obsessedTicks;
            case LOVESICK -> c.lovesickTicks;
            case BROKEN -> c.brokenTicks;
            case JEALOUS -> c.jealousTicks;
            case HOMESICK -> c.homesickTicks;
        };
    }

    /** Whether this and {@code other} cannot coexist: CONTENT against STRESSED, BROKEN or
     *  GRIEVING, in either order. */
    public boolean opposes(Condition other) {
        // Symmetric, so a.opposes(b) equals b.opposes(a).
        return (this == CONTENT && (other == STRESSED || other == BROKEN || other == GRIEVING))
            || (other == CONTENT && (this == STRESSED || this == BROKEN || this == GRIEVING));
    }

    /** Lower-case name, used in {@link #langKey}. */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Translation key of its name. */
    public String langKey() {
        return "trnightmare.sublife.condition." + key();
    }

    /** Resolve a condition from its ordinal, falling back to {@link #CONTENT}. */
    public static Condition byId(int id) {
        Condition[] all = values();
        // Negative or too-large ids resolve to CONTENT rather than throwing.
        return id >= 0 && id < all.length ? all[id] : CONTENT;
    }
}
