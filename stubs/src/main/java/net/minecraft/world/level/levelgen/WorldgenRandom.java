// Stand-in for Minecraft's WorldgenRandom: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class WorldgenRandom extends LegacyRandomSource {
    public WorldgenRandom(RandomSource source) { super(source.nextLong()); }
    public void setLargeFeatureSeed(long seed, int x, int z) { setSeed(seed ^ x * 341873128712L ^ z * 132897987541L); }
    public void setLargeFeatureWithSalt(long seed, int x, int z, int salt) { setSeed(x * 341873128712L + z * 132897987541L + seed + salt); }
}
