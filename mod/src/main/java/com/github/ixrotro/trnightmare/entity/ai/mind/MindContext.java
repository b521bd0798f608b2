package com.github.ixrotro.trnightmare.entity.ai.mind;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;

/** What a {@link Drive} sees each tick: the body, its soul, and the world around it. */
public record MindContext(Mob mob,
                          Mindful self,
                          CreatureMind mind,
                          CreatureProfile profile,
                          Personality personality,
                          ServerLevel level,
                          long now) {

    /**
     * The mob's own random, so drives draw from the same sequence as the mob itself.
     */
    public RandomSource random() {
        return mob.getRandom();
    }

    /**
     * tick rolls the personality before building the context, so this is never the unrolled
     * default.
     */
    public float trait(Personality.Trait trait) {
        return personality.trait(trait);
    }
}
