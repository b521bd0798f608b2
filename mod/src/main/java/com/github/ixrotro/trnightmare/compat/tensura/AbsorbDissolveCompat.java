/*
 * Builds an immutable list of entries once, at class load, by reading the item, magicule and heal
 * values of each constant of Tensura's Dissolving enum through reflection. Every call returns that
 * same list. Any failure while loading the class or reading an entry gives an empty list instead
 * of an exception.
 */
package com.github.ixrotro.trnightmare.compat.tensura;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.Item;

/**
 * Reflective access to the absorb/dissolve entries of Tensura's
 * {@code AbsorbDissolveSkill.Dissolving}, without hard linking the class.
 *
 * <p>The list is empty when the class or its accessors are not available.
 */
public final class AbsorbDissolveCompat {
    public record Entry(Item item, float magicule, float heal) {
    }

    private static final List<Entry> ENTRIES = init();

    private AbsorbDissolveCompat() {
    }

    public static List<Entry> entries() {
        return ENTRIES;
    }

    private static List<Entry> init() {
        try {
            Class<?> cl = Class.forName("io.github.manasmods.tensura.ability.skill.intrinsic.AbsorbDissolveSkill$Dissolving");
            Method values = cl.getMethod("values");
            // values is static, so it is invoked with a null receiver; the result is the array of
            // enum constants.
            Object[] arr = (Object[]) values.invoke(null);
            Method getItem = cl.getMethod("getItem");
            Method getMagicule = cl.getMethod("getMagicule");
            Method getHeal = cl.getMethod("getHeal");

            List<Entry> list = new ArrayList<>();
            for (Object o : arr) {
                Item item = (Item) getItem.invoke(o);
                // Reading through Number accepts any numeric return type, so a getter that returns
                // a double or an int still works.
                float magicule = ((Number) getMagicule.invoke(o)).floatValue();
                float heal = ((Number) getHeal.invoke(o)).floatValue();
                list.add(new Entry(item, magicule, heal));
            }
            return List.copyOf(list);
        } catch (Throwable ignored) {
            // Catching Throwable also covers linkage errors and failed casts. A single bad entry
            // empties the whole list rather than being skipped.
            return Collections.emptyList();
        }
    }
}
