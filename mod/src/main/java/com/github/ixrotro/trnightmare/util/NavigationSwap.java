package com.github.ixrotro.trnightmare.util;

import java.lang.reflect.Method;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;

import org.jetbrains.annotations.Nullable;

/**
 * Opts into vanilla navigation lifecycle without making Lithium a hard dependency.
 */
public final class NavigationSwap {

    /**
     * Resolved once when the class loads. It is null when Lithium, or its method, is absent.
     */
    @Nullable
    private static final Method LITHIUM_UPDATE = lithiumHook();

    private NavigationSwap() {}

    @Nullable
    private static Method lithiumHook() {
        try {
            return Mob.class.getMethod("lithium$updateNavigationRegistration");
        } catch (NoSuchMethodException | SecurityException ignored) {
            return null;
        }
    }

    /** Call immediately after setNavigation. No-op off the server. */
    public static void swapped(Mob mob, @Nullable PathNavigation previous) {
        // Both the navigation stop and the Lithium hook run only on the server.
        if (mob.level().isClientSide()) return;

        // This stops the old navigation's path so it doesn't keep running. It is skipped when
        // setNavigation kept the same instance.
        if (previous != null && previous != mob.getNavigation()) {
            previous.stop();
        }

        // This lets Lithium refresh its registration for the mob's new navigation.
        if (LITHIUM_UPDATE != null) {
            try {
                LITHIUM_UPDATE.invoke(mob);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Lithium's hook could not run; navigation keeps working without it.
            }
        }
    }
}
