// Stand-in for Mojang brigadier's FloatArgumentType: a float argument with bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Equality is by identity here, unlike brigadier, whose equals compares the minimum and maximum
 * bounds.
 */
public class FloatArgumentType implements ArgumentType<Float> {
    private final float min, max;
    private FloatArgumentType(float min, float max) { this.min = min; this.max = max; }
    public static FloatArgumentType floatArg() { return floatArg(-Float.MAX_VALUE); }
    public static FloatArgumentType floatArg(float min) { return floatArg(min, Float.MAX_VALUE); }
    public static FloatArgumentType floatArg(float min, float max) { return new FloatArgumentType(min, max); }
    public static float getFloat(CommandContext<?> ctx, String name) { return ctx.getArgument(name, Float.class); }
    @Override public Float parse(StringReader r) throws CommandSyntaxException {
        int start = r.getCursor(); float v = r.readFloat();
        if (v < min) { r.setCursor(start); throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.floatTooLow().createWithContext(r, v, min); }
        if (v > max) { r.setCursor(start); throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.floatTooHigh().createWithContext(r, v, max); }
        return v;
    }
}
