// Stand-in for Vampirism's IItemWithTier: an item in one of three tiers.
package de.teamlapen.vampirism.api.items;

public interface IItemWithTier {
    enum TIER { NORMAL, ENHANCED, ULTIMATE }

    TIER getVampirismTier();
}
