/*
 * Calls private members of ServerPlayer that advance and read the container counter and that set
 * up a menu, through reflection handles found once when this class loads. If any of the three
 * members cannot be found, class initialisation throws ExceptionInInitializerError, so every later
 * use of the class fails instead of quietly doing nothing. Each wrapper rethrows reflection
 * failures as unchecked exceptions.
 */
package com.github.ixrotro.trnightmare.compat.minecraft;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Access helpers for {@link ServerPlayer} container menu internals that are not exposed publicly.
 */
public final class ServerPlayerMenuCompat {
    private static final Method NEXT_CONTAINER_COUNTER;
    private static final Field CONTAINER_COUNTER;
    private static final Method INIT_MENU;

    static {
        try {
            // Lookup depends on these exact runtime member names. setAccessible lifts the private
            // access check, which invoke and getInt need.
            NEXT_CONTAINER_COUNTER = ServerPlayer.class.getDeclaredMethod("nextContainerCounter");
            NEXT_CONTAINER_COUNTER.setAccessible(true);

            CONTAINER_COUNTER = ServerPlayer.class.getDeclaredField("containerCounter");
            CONTAINER_COUNTER.setAccessible(true);

            INIT_MENU = ServerPlayer.class.getDeclaredMethod("initMenu", AbstractContainerMenu.class);
            INIT_MENU.setAccessible(true);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private ServerPlayerMenuCompat() {
    }

    public static void nextContainerCounter(ServerPlayer player) {
        try {
            NEXT_CONTAINER_COUNTER.invoke(player);
        } catch (ReflectiveOperationException e) {
            // An exception thrown inside the invoked method arrives as InvocationTargetException
            // and surfaces here wrapped in a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public static int getContainerCounter(ServerPlayer player) {
        try {
            // Reads the field's current value and leaves the counter unchanged.
            return CONTAINER_COUNTER.getInt(player);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static void initMenu(ServerPlayer player, AbstractContainerMenu menu) {
        try {
            INIT_MENU.invoke(player, menu);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
