// Stand-in for Minecraft's Climate: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.biome;

public class Climate {
    public record Sampler(long seed) {}
}
