// Stand-in for Minecraft's ResourceProvider: finds a resource by id.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.IOException;
import java.util.Optional;

public interface ResourceProvider {
    Optional<Resource> getResource(ResourceLocation id);
    default Resource getResourceOrThrow(ResourceLocation id) throws FileNotFoundException { return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString())); }
    default InputStream open(ResourceLocation id) throws IOException { return getResourceOrThrow(id).open(); }
}
