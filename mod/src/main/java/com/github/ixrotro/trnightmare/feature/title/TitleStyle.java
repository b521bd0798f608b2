package com.github.ixrotro.trnightmare.feature.title;

/** Visual styling for a title's name. */
public record TitleStyle(String color, boolean bold) {
    /**
     * Shared style with an empty color string and bold off.
     */
    public static final TitleStyle DEFAULT = new TitleStyle("", false);
}
