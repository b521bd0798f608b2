// Stand-in for Minecraft's MultiPackResourceManager: the files of one pack type in every pack on the classpath
// (each classpath root with a data/ or assets/ folder is one pack), then in each pack folder of a world's datapacks/
// folder, found anew at each look (as the game finds a pack added before a reload); a later pack's file wins.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class MultiPackResourceManager implements ResourceManager {
    /** Each pack's {@code data/} or {@code assets/} folder, in classpath order. */
    private final List<Path> classpath = new ArrayList<>();
    private final String directory;
    /** The folder of the world's packs, or null. */
    private final Path folder;

    public MultiPackResourceManager(PackType type, ClassLoader loader) { this(type, loader, null); }

    public MultiPackResourceManager(PackType type, ClassLoader loader, Path folder) {
        this.directory = type.getDirectory();
        this.folder = folder;
        try {
            for (URL url : Collections.list(loader.getResources(type.getDirectory()))) classpath.add(path(url.toURI()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Path path(URI uri) throws IOException {
        try {
            return Path.of(uri);
        } catch (FileSystemNotFoundException e) {
            try { FileSystems.newFileSystem(uri, Map.of()); } catch (FileSystemAlreadyExistsException ignored) { }
            return Path.of(uri);
        }
    }

    /** The classpath's packs, then those of the world's folder by name. */
    private List<Path> packs() {
        if (folder == null || !Files.isDirectory(folder)) return classpath;
        List<Path> out = new ArrayList<>(classpath);
        try (Stream<Path> dirs = Files.list(folder)) {
            dirs.sorted().map(d -> d.resolve(directory)).filter(Files::isDirectory).forEach(out::add);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    @Override public Set<String> getNamespaces() {
        Set<String> out = new TreeSet<>();
        for (Path pack : packs()) {
            try (Stream<Path> dirs = Files.list(pack)) {
                dirs.filter(Files::isDirectory).forEach(d -> out.add(d.getFileName().toString().replace("/", "")));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return out;
    }

    @Override public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>();
        Set<String> namespaces = getNamespaces();
        for (Path pack : packs()) {
            for (String namespace : namespaces) {
                Path dir = pack.resolve(namespace).resolve(path);
                if (!Files.isDirectory(dir)) continue;
                try (Stream<Path> files = Files.walk(dir)) {
                    for (Path file : files.filter(Files::isRegularFile).toList()) {
                        String relative = dir.relativize(file).toString().replace('\\', '/');
                        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, path + "/" + relative);
                        if (filter.test(id)) out.put(id, new Resource(pack.toString(), () -> Files.newInputStream(file)));
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return out;
    }

    @Override public Optional<Resource> getResource(ResourceLocation id) {
        for (Path pack : packs().reversed()) {
            Path file = pack.resolve(id.getNamespace()).resolve(id.getPath());
            if (Files.isRegularFile(file)) return Optional.of(new Resource(pack.toString(), () -> Files.newInputStream(file)));
        }
        return Optional.empty();
    }
}
