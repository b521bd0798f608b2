// Stand-in for Minecraft's LegacyRandomSource: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class LegacyRandomSource implements RandomSource {
    /**
     * Wraps java.util.Random, which tolerates shared threads; Minecraft's class throws on
     * concurrent access.
     */
    private final java.util.Random random;
    public LegacyRandomSource(long seed) { random = new java.util.Random(seed); }
    public RandomSource fork() { return new LegacyRandomSource(random.nextLong()); }
    public void setSeed(long seed) { random.setSeed(seed); }
    public int nextInt() { return random.nextInt(); }
    public int nextInt(int bound) { return random.nextInt(bound); }
    public long nextLong() { return random.nextLong(); }
    public boolean nextBoolean() { return random.nextBoolean(); }
    public float nextFloat() { return random.nextFloat(); }
    public double nextDouble() { return random.nextDouble(); }
    public double nextGaussian() { return random.nextGaussian(); }
}
