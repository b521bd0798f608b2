// Stand-in for Minecraft's TagKey: the id of a tag within one registry.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    /**
     * Each call gives a new instance here, unlike the game, which interns tag keys.
     */
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) { return new TagKey<>(registry, location); }
    public boolean isFor(ResourceKey<? extends Registry<?>> r) { return registry == r; }
    @Override public String toString() { return "TagKey[" + registry.location() + " / " + location + "]"; }
}
