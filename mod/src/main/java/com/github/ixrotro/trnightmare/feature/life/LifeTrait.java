/*
 * Defines the subordinate traits, each with an ARGB colour, three mood multipliers and an optional
 * favourite talk action. byId turns a saved ordinal back into a constant, so reordering or
 * inserting constants changes what existing saves decode to. The clashes checks reject trait
 * pairs, or a trait with a personality, that cannot coexist, and key and langKey build translation
 * keys.
 */
package com.github.ixrotro.trnightmare.feature.life;

import java.util.Locale;

/**
 * A subordinate's quirk; saved by ordinal. Traits scale how strongly damage, the owner's attention and
 * feeding move its mood, adjust its affinity for one talk action, and some cannot go together.
 */
public enum LifeTrait {
    /**
     * Arguments after the colour are the damage, owner and fed scales, then the favourite; for
     * example, BATTLE_HUNGRY's 0.5 halves damage's effect on mood, and a null favourite leaves
     * affinity at 1 for every action.
     */
    BATTLE_HUNGRY(0xFFE0503A, 0.5F, 1F, 1F, TalkAction.TRAIN), BOOKWORM(0xFF8AA0E0, 1F, 1F, 1F, TalkAction.ASK),
    BRAVE(0xFFE8B84A, 0.75F, 1F, 1F, TalkAction.TRAIN), CLINGY(0xFFE8A0C0, 1F, 1.5F, 1F, TalkAction.HUG),
    CLUMSY(0xFFB0A080, 1.25F, 1F, 1F, null), COWARD(0xFFB0B070, 1.5F, 1F, 1F, null),
    DEVOUT(0xFFF0F0C8, 1F, 1F, 1F, TalkAction.PRAISE), GENIUS(0xFF5AC8E0, 1F, 1F, 1F, TalkAction.ASK),
    GLUTTONOUS(0xFFD08A4A, 1F, 1F, 1.5F, TalkAction.GIFT), GREEDY(0xFFD4AF37, 1F, 1F, 1F, TalkAction.GIFT),
    HARDWORKING(0xFF78A050, 1F, 1F, 1F, TalkAction.TRAIN), LONER(0xFF707890, 1F, 0.5F, 1F, null),
    NATURE_LOVER(0xFF50B050, 1F, 1F, 1F, null), NIGHT_OWL(0xFF5A5AA0, 1F, 1F, 1F, null),
    ROMANTIC(0xFFE878D0, 1F, 1F, 1F, TalkAction.FLIRT), SOCIAL(0xFF78CF78, 1F, 1.25F, 1F, TalkAction.CHAT),
    SWEET_TOOTH(0xFFF0A0B0, 1F, 1F, 1.25F, TalkAction.GIFT), CRAFTSMAN(0xFFB08050, 1F, 1F, 1F, TalkAction.GIFT);

    private final int color;
    private final float damageScale, ownerScale, fedScale;
    private final TalkAction favourite;

    LifeTrait(int color, float damageScale, float ownerScale, float fedScale, TalkAction favourite) {
        this.color = color;
        this.damageScale = damageScale;
        this.ownerScale = ownerScale;
        this.fedScale = fedScale;
        this.favourite = favourite;
    }

    public static LifeTrait byId(int id) {
        // Any id outside 0 to length minus one, including a negative one, yields null, so callers
        // must handle a missing trait.
        return id >= 0 && id < values().length ? values()[id] : null;
    }

    /** Whether two traits cannot be held together. */
    public boolean clashes(LifeTrait other) {
        // Because pair tests both orders, BRAVE.clashes(COWARD) and COWARD.clashes(BRAVE) agree.
        return pair(other, BRAVE, COWARD) || pair(other, LONER, SOCIAL) || pair(other, LONER, CLINGY)
                || pair(other, HARDWORKING, CLUMSY);
    }

    /** Whether this trait contradicts a personality. */
    public boolean clashes(Personality personality) {
        // Because && binds tighter than ||, each clause tests exactly one trait and personality
        // combination.
        return this == BRAVE && personality == Personality.COWARDLY || this == COWARD && personality == Personality.HOT_HEADED
                || this == SOCIAL && personality == Personality.SHY || this == LONER && personality == Personality.CHEERFUL;
    }

    private boolean pair(LifeTrait other, LifeTrait a, LifeTrait b) {
        return this == a && other == b || this == b && other == a;
    }

    /** 1.3 for the trait's favourite talk action, else 1. */
    public float affinity(TalkAction action) {
        return action == favourite ? 1.3F : 1.0F;
    }

    public float damageScale() {
        return damageScale;
    }

    public float ownerScale() {
        return ownerScale;
    }

    public float fedScale() {
        return fedScale;
    }

    public int color() {
        return color;
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the system locale, so NATURE_LOVER becomes
     * nature_lover.
     */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String langKey() {
        return "trnightmare.sublife.trait." + key();
    }
}
