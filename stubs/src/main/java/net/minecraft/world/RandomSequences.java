// Stand-in for Minecraft's RandomSequences: the members this mod calls, plain state, no game engine.
package net.minecraft.world;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public class RandomSequences {
    private final long worldSeed; private final Map<ResourceLocation, RandomSource> sequences = new HashMap<>();
    public RandomSequences(long worldSeed) { this.worldSeed = worldSeed; }
    public RandomSource get(ResourceLocation id) { return sequences.computeIfAbsent(id, k -> RandomSource.create(worldSeed ^ k.hashCode())); }
}
