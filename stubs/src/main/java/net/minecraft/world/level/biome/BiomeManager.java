// Stand-in for Minecraft's BiomeManager: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.biome;

public class BiomeManager {
    public static long obfuscateSeed(long seed) { long h = seed * 0x9E3779B97F4A7C15L; h ^= h >>> 32; h *= 0xBF58476D1CE4E5B9L; return h ^ h >>> 29; }
}
