/*
 * Woe tiers from lowest to highest, compared by declaration order.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.woe;

public enum WoeTier {
    WOE,
    MELANCHOLY,
    QETEB;

    public boolean atLeast(WoeTier other) {
        return this.ordinal() >= other.ordinal();
    }
}
