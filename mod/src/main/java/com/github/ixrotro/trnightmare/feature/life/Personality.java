/*
 * Defines twelve temperaments, each fixing a mood baseline, a swing factor, a display color and
 * sets of liked and disliked talk actions. affinity turns those sets into a multiplier for one
 * talk action. shortFused singles out three of them. byId restores a personality from its saved
 * position in the enum, and key and langKey derive translation keys from the constant name.
 */
package com.github.ixrotro.trnightmare.feature.life;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * A subordinate's temperament: its mood baseline and daily swing (temper), and which talk actions it likes (affinity 1.5) or
 * dislikes (0.6); saved by ordinal.
 */
public enum Personality {
    /**
     * byId indexes values() by position, so inserting or reordering constants changes which
     * personality a stored id loads as.
     */
    PROUD(5, 1.0F, 0xFFE8B84A, EnumSet.of(TalkAction.PRAISE, TalkAction.GIFT), EnumSet.of(TalkAction.SCOLD, TalkAction.JOKE)),
    STOIC(0, 0.4F, 0xFF9AA4B0, EnumSet.of(TalkAction.TRAIN), EnumSet.of(TalkAction.FLIRT)),
    LOYAL(10, 0.7F, 0xFF5A9AE0, EnumSet.of(TalkAction.PRAISE, TalkAction.TRAIN), EnumSet.of(TalkAction.DISMISS)),
    HOT_HEADED(-10, 1.5F, 0xFFE0503A, EnumSet.of(TalkAction.TRAIN), EnumSet.of(TalkAction.SCOLD, TalkAction.ASK)),
    SCHEMING(-5, 0.8F, 0xFF8A5AC8, EnumSet.of(TalkAction.RUMOURS, TalkAction.GIFT), EnumSet.of(TalkAction.PRAISE)),
    SHY(-5, 1.0F, 0xFFE8A0C0, EnumSet.of(TalkAction.GIFT, TalkAction.CHAT), EnumSet.of(TalkAction.FLIRT, TalkAction.HUG)),
    COWARDLY(-10, 1.2F, 0xFFB0B070, EnumSet.of(TalkAction.PRAISE), EnumSet.of(TalkAction.SCOLD, TalkAction.TRAIN)),
    LAZY(0, 0.6F, 0xFF90B090, EnumSet.of(TalkAction.CHAT, TalkAction.GIFT), EnumSet.of(TalkAction.TRAIN)),
    CHEERFUL(30, 0.8F, 0xFFFFD24A, EnumSet.of(TalkAction.JOKE, TalkAction.CHAT, TalkAction.HUG), EnumSet.of(TalkAction.SCOLD)),
    KIND(20, 0.7F, 0xFF78CF78, EnumSet.of(TalkAction.CHAT, TalkAction.HUG, TalkAction.GIFT), EnumSet.of(TalkAction.RUMOURS)),
    GRUMPY(-25, 1.2F, 0xFF806050, EnumSet.of(TalkAction.GIFT), EnumSet.of(TalkAction.JOKE, TalkAction.HUG, TalkAction.CHAT)),
    FLIRTATIOUS(15, 1.0F, 0xFFE878D0, EnumSet.of(TalkAction.FLIRT, TalkAction.DATE, TalkAction.KISS), EnumSet.of(TalkAction.SCOLD));

    private final int baseline, color;
    private final float temper;
    private final Set<TalkAction> likes, dislikes;

    Personality(int baseline, float temper, int color, Set<TalkAction> likes, Set<TalkAction> dislikes) {
        this.baseline = baseline;
        this.temper = temper;
        this.color = color;
        this.likes = likes;
        this.dislikes = dislikes;
    }

    /**
     * Negative or too-large ids fall back to STOIC instead of throwing.
     */
    public static Personality byId(int id) {
        return id >= 0 && id < values().length ? values()[id] : STOIC;
    }

    /** Mood the subordinate drifts back to. */
    public int baseline() {
        return baseline;
    }

    /** How far the daily mood swings (1 is average). */
    public float temper() {
        return temper;
    }

    /** Quick to anger: these lash out instead of sulking. */
    public boolean shortFused() {
        return this == HOT_HEADED || this == GRUMPY || this == PROUD;
    }

    /**
     * Likes are checked before dislikes, so an action in both sets would give 1.5. For example,
     * SHY gets 1.5 for GIFT, 0.6 for HUG and 1.0 for SCOLD.
     */
    public float affinity(TalkAction action) {
        return likes.contains(action) ? 1.5F : dislikes.contains(action) ? 0.6F : 1.0F;
    }

    public int color() {
        return color;
    }

    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String langKey() {
        return "trnightmare.sublife.personality." + key();
    }
}
