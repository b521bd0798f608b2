/*
 * Pulls the acting entity and the skill instance out of ManasCore skill event objects of any type,
 * and cancels those events, by calling methods looked up by name at run time. Each lookup tries
 * its names in order and takes the first public method that exists and runs without throwing. When
 * none does, the getters return null and cancelling does nothing. asPlayer builds on asLiving, so
 * both use the same name list.
 */
package com.github.ixrotro.trnightmare.compat.manascore;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.lang.reflect.Method;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Reflection helpers for ManasCore skill events.
 *
 * <p>These helpers try a small set of common accessor names and return null or do nothing
 * when none of them is present.
 */
public final class ManasSkillEventCompat {
    private ManasSkillEventCompat() {
    }

    public static LivingEntity asLiving(Object event) {
        if (event == null) {
            return null;
        }
        // The first name that resolves wins, so an event offering both getEntity and getPlayer is
        // read through getEntity. A result that is not a living entity gives null.
        Object o = tryInvokeNoArg(event, "getEntity", "getPlayer", "entity", "player", "getLivingEntity", "livingEntity");
        return o instanceof LivingEntity le ? le : null;
    }

    public static Player asPlayer(Object event) {
        LivingEntity le = asLiving(event);
        return le instanceof Player p ? p : null;
    }

    public static ManasSkillInstance skillInstance(Object event) {
        if (event == null) {
            return null;
        }
        Object o = tryInvokeNoArg(event, "getSkillInstance", "skillInstance", "instance");
        return o instanceof ManasSkillInstance inst ? inst : null;
    }

    public static void cancelIfSupported(Object event, boolean cancel) {
        // Returns early when cancel is false, so this method can set cancellation but never clear
        // it.
        if (event == null || !cancel) {
            return;
        }
        // Try both common naming styles.
        tryInvokeVoid(event, "setCanceled", cancel);
        // Both setters are tried, so an event that exposes both receives the flag twice.
        tryInvokeVoid(event, "setCancelled", cancel);
    }

    private static Object tryInvokeNoArg(Object target, String... names) {
        Class<?> c = target.getClass();
        for (String n : names) {
            try {
                Method m = c.getMethod(n);
                if (m.getParameterCount() != 0) {
                    continue;
                }
                // A method that throws, or cannot be accessed, falls through to the next name
                // instead of failing. getMethod finds public methods only.
                return m.invoke(target);
            } catch (ReflectiveOperationException ignored) {
                // try next
            }
        }
        return null;
    }

    private static void tryInvokeVoid(Object target, String name, boolean arg) {
        try {
            // Only a public method taking a primitive boolean matches; a method taking a Boolean
            // parameter is not found.
            Method m = target.getClass().getMethod(name, boolean.class);
            m.invoke(target, arg);
        } catch (ReflectiveOperationException ignored) {
        }
    }
}
