// Stand-in for Minecraft's ResourceManager: lists and finds data files (the host supplies one).
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

public interface ResourceManager extends ResourceProvider {
    Set<String> getNamespaces();
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);

    enum Empty implements ResourceManager {
        INSTANCE;
        @Override public Set<String> getNamespaces() { return Set.of(); }
        @Override public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) { return Map.of(); }
        @Override public Optional<Resource> getResource(ResourceLocation id) { return Optional.empty(); }
    }
}
