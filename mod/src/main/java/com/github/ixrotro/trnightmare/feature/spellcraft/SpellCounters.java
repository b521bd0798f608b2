package com.github.ixrotro.trnightmare.feature.spellcraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/** Registry of counters that can turn aside spells aimed at an entity. */
public final class SpellCounters {
    /** How many times a deflected cast may bounce on. */
    public static final int MAX_REFLECTIONS = 3;

    /** Tag key holding the reflect multiplier. */
    public static final String TAG_REFLECT_MULT = "trnightmare.balin_reflect_mult";

    /**
     * Copy-on-write means a counter registered while active() is iterating neither throws nor
     * disturbs that pass.
     */
    private static final List<Counter> COUNTERS = new CopyOnWriteArrayList<>();

    private SpellCounters() {}

    /** Whatever knows how to turn an enemy's cast aside. */
    public interface Counter {
        boolean countering(LivingEntity entity);

        /** How much of the spell survives the turning aside. */
        float multiplier(LivingEntity entity);

        /** Called once a cast has been countered by the entity. */
        void onCountered(LivingEntity entity, SpellContext cast);
    }

    public static void register(Counter response) {
        COUNTERS.add(response);
    }

    @Nullable
    public static Counter active(LivingEntity entity) {
        // The first registered counter that applies wins, so registration order sets priority.
        for (Counter counter : COUNTERS) {
            if (counter.countering(entity)) return counter;
        }
        return null;
    }

    /** Offensive and utility casts count as harmful against anyone who isn't friendly to the caster. */
    public static boolean harmful(SpellContext cast, LivingEntity target) {
        // Support and other types are never harmful. Friendly targets, the caster included, are
        // never harmful either.
        return (cast.design.type == SpellType.OFFENSIVE || cast.design.type == SpellType.UTILITY)
                && !cast.friendly(target);
    }
}
