// Stand-in for Minecraft's ExtraCodecs: codecs with range checks.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public class ExtraCodecs {
    public static Codec<Integer> intRange(int min, int max) {
        return Codec.INT.comapFlatMap(v -> v >= min && v <= max ? DataResult.success(v) : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]"), v -> v);
    }
}
