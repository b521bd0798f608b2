package com.github.ixrotro.trnightmare.emc.pe.utils;

import net.minecraft.world.scores.criteria.ObjectiveCriteria;

public class ReadOnlyScoreCriteria extends ObjectiveCriteria {

    /**
     * Creates a read-only criteria rendered as an integer.
     */
    public ReadOnlyScoreCriteria(String name) {
        // The boolean marks the criteria read-only, so scoreboard commands cannot change its
        // scores.
        super(name, true, RenderType.INTEGER);
    }
}
