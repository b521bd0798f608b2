// Stand-in for Mojang brigadier's IntegerArgumentType: an int argument with bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Equality is by identity here, unlike brigadier, whose equals compares the minimum and maximum
 * bounds.
 */
public class IntegerArgumentType implements ArgumentType<Integer> {
    private final int min, max;
    private IntegerArgumentType(int min, int max) { this.min = min; this.max = max; }
    public static IntegerArgumentType integer() { return integer(Integer.MIN_VALUE); }
    public static IntegerArgumentType integer(int min) { return integer(min, Integer.MAX_VALUE); }
    public static IntegerArgumentType integer(int min, int max) { return new IntegerArgumentType(min, max); }
    public static int getInteger(CommandContext<?> ctx, String name) { return ctx.getArgument(name, int.class); }
    @Override public Integer parse(StringReader r) throws CommandSyntaxException {
        int start = r.getCursor(), v = r.readInt();
        if (v < min) { r.setCursor(start); throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.integerTooLow().createWithContext(r, v, min); }
        if (v > max) { r.setCursor(start); throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.integerTooHigh().createWithContext(r, v, max); }
        return v;
    }
}
