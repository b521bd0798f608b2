// Stand-in for Minecraft's RandomState: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.levelgen;

public final class RandomState {
    private final long seed;
    public RandomState(long seed) { this.seed = seed; }
    public long seed() { return seed; }
    public net.minecraft.world.level.biome.Climate.Sampler sampler() { return new net.minecraft.world.level.biome.Climate.Sampler(seed); }
}
