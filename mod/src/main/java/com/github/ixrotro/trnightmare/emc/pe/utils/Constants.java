/*
 * Shared constants, including enum value arrays cached once for reuse.
 */
package com.github.ixrotro.trnightmare.emc.pe.utils;

import java.util.function.IntBinaryOperator;

import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;

/**
 * Misc constants.
 */
public final class Constants {

    public static final IntBinaryOperator INT_SUM = Integer::sum;
    public static final int MAX_VEIN_SIZE = 250;

    public static final int TICKS_PER_HALF_SECOND = 10;
    /**
     * Cached because each values() call returns a new array; the array is shared, so callers
     * should not write to it.
     */
    public static final DyeColor[] COLORS = DyeColor.values();
    public static final Direction[] DIRECTIONS = Direction.values();
}
