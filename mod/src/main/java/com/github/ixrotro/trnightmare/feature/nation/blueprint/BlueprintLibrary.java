package com.github.ixrotro.trnightmare.feature.nation.blueprint;

import com.github.ixrotro.trnightmare.TRNightmare;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

/**
 * Ingang tot de blueprint-bibliotheek van een natie. Bestanden per natie:
 * {@code <wereld>/trnightmare_blueprints/<natieId>/<id>.nbt} (gecomprimeerde NBT).
 */
public final class BlueprintLibrary {

    /**
     * Maximaal aantal blueprints per natie.
     */
    public static final int MAX_PER_NATION = 24;
    /**
     * Aantal volledig ingeladen blueprints in de LRU-cache.
     */
    private static final int CACHE_SIZE = 8;
    private static final String FOLDER = "trnightmare_blueprints";

    /**
     * Een regel uit de slanke index: de gegevens van een blueprint zonder het volledige blueprint in te laden.
     */
    public record Info(
            String id, String name, String author,
            int sizeX, int sizeY, int sizeZ, int blocks) {
    }

    /**
     * The lists stored here are returned directly. add and delete change them in place, so the
     * index stays current without a rescan.
     */
    private static final Map<UUID, List<Info>> INDEX = new HashMap<>();
    /**
     * With access order set to true, get() also moves an entry to the back. Once there are more
     * than CACHE_SIZE entries, the least recently used one is dropped.
     */
    private static final Map<String, Blueprint> CACHE = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Blueprint> eldest) {
            return size() > CACHE_SIZE;
        }
    };

    private BlueprintLibrary() {
    }

    /**
     * De slanke index van de blueprints van een natie; bij eerste gebruik van schijf gescand.
     */
    public static List<Info> list(MinecraftServer server, UUID nationId) {
        // A nation's folder is scanned only once, until clearCache or deleteAll. Files added on
        // disk afterwards are not seen.
        return INDEX.computeIfAbsent(nationId, id -> scan(server, id));
    }

    /**
     * @return de index-regel van een id, of {@code null} als hij niet bestaat.
     */
    @Nullable
    public static Info info(MinecraftServer server, UUID nationId, String planId) {
        for (Info info : list(server, nationId)) {
            if (info.id().equals(planId)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Het volledige blueprint. Standaardblueprints komen niet van schijf.
     *
     * @return het blueprint, of {@code null} als het id onbekend is of onleesbaar.
     */
    @Nullable
    public static Blueprint get(MinecraftServer server, UUID nationId, String planId) {
        // Standard ids are checked first, so a file under the same id is never read.
        if (StandardBlueprints.isStandard(planId)) {
            return StandardBlueprints.get(planId);
        }
        // The nation is part of the key, so equal plan ids in two nations do not share a cache
        // entry.
        String cacheKey = nationId + "/" + planId;
        Blueprint cached = CACHE.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        Path folder = folder(server, nationId).normalize();
        // After normalize, an id such as "../x" or "a/b" no longer has the nation folder as its
        // parent, so it is refused below.
        Path file = folder.resolve(planId + ".nbt").normalize();
        // Alleen bestanden direct in de map van de natie.
        if (!folder.equals(file.getParent()) || !Files.isRegularFile(file)) {
            return null;
        }
        try {
            Blueprint blueprint = Blueprint.load(
                    NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()));
            // An unreadable shape is not cached, so each call reads the file again.
            if (blueprint != null) {
                CACHE.put(cacheKey, blueprint);
            }
            return blueprint;
        } catch (IOException e) {
            TRNightmare.LOGGER.warn("Failed to read blueprint {}", file, e);
            return null;
        }
    }

    /**
     * Neemt een nieuw blueprint op in de bibliotheek van de natie.
     *
     * @return de index-regel (met het nieuwe id).
     */
    public static Info add(MinecraftServer server, UUID nationId, Blueprint blueprint) throws IOException {
        List<Info> list = list(server, nationId);
        // The id is the first 8 characters of a random UUID and also becomes the file name.
        String stamp = UUID.randomUUID().toString().substring(0, 8);
        Path folder = folder(server, nationId);
        Files.createDirectories(folder);
        // The file is written before the index and cache change. If the write throws, neither is
        // updated.
        NbtIo.writeCompressed(blueprint.save(), folder.resolve(stamp + ".nbt"));
        Info info = new Info(stamp, blueprint.name(), blueprint.author(),
                blueprint.sizeX(), blueprint.sizeY(), blueprint.sizeZ(), blueprint.nonAirCount());
        list.add(info);
        CACHE.put(nationId + "/" + stamp, blueprint);
        return info;
    }

    /**
     * Wist een blueprint uit de bibliotheek van de natie.
     */
    public static boolean delete(MinecraftServer server, UUID nationId, String planId) {
        List<Info> list = list(server, nationId);
        // Index and cache are cleared even if deleting the file fails. The result only reflects
        // the index.
        boolean removed = list.removeIf(i -> i.id().equals(planId));
        CACHE.remove(nationId + "/" + planId);
        Path folder = folder(server, nationId).normalize();
        Path file = folder.resolve(planId + ".nbt").normalize();
        try {
            // Alleen bestanden direct in de map van de natie.
            if (folder.equals(file.getParent())) {
                Files.deleteIfExists(file);
            }
        } catch (IOException e) {
            TRNightmare.LOGGER.warn("Failed to delete blueprint {}", planId, e);
        }
        return removed;
    }

    /**
     * Wist alle blueprints van een natie.
     */
    public static void deleteAll(MinecraftServer server, UUID nationId) {
        // This iterates over a copy, because delete removes entries from the very list that list()
        // returns.
        for (Info info : new ArrayList<>(list(server, nationId))) {
            delete(server, nationId, info.id());
        }
        // Drops the now-empty entry, so the next list() scans the disk again.
        INDEX.remove(nationId);
    }

    /**
     * Wist de index en cache in het geheugen; de bestanden blijven.
     */
    public static void clearCache() {
        // After this, list() and get() read from disk again.
        INDEX.clear();
        CACHE.clear();
    }

    private static List<Info> scan(MinecraftServer server, UUID nationId) {
        List<Info> infos = new ArrayList<>();
        Path folder = folder(server, nationId);
        // If there is no folder, the result is an empty but mutable list that add() can extend.
        if (!Files.isDirectory(folder)) {
            return infos;
        }
        try (Stream<Path> files = Files.list(folder)) {
            // The stream is collected first, and each file is then read on its own.
            for (Path file : files.filter(p -> p.getFileName().toString().endsWith(".nbt")).toList()) {
                try {
                    CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
                    int[] size  = tag.getIntArray("Size");
                    // A file without a three-value Size is skipped, just like an unreadable one.
                    // The remaining files are still read.
                    if (size.length != 3) {
                        continue;
                    }
                    int blocks = 0;
                    for (int v : tag.getIntArray("Blocks")) {
                        if (v != 0) {
                            blocks++; // palette-index 0 geldt als lucht
                        }
                    }
                    String fileName = file.getFileName().toString();
                    infos.add(new Info(
                            fileName.substring(0, fileName.length() - 4),
                            tag.getString("Name"), tag.getString("Author"),
                            size[0], size[1], size[2], blocks));
                } catch (IOException e) {
                    TRNightmare.LOGGER.warn("Skipping unreadable blueprint {}", file, e);
                }
            }
        } catch (IOException e) {
            // Whatever was gathered before the error is returned, and list() keeps it in INDEX.
            TRNightmare.LOGGER.warn("Failed to list blueprints in {}", folder, e);
        }
        return infos;
    }

    private static Path folder(MinecraftServer server, UUID nationId) {
        return server.getWorldPath(LevelResource.ROOT).resolve(FOLDER).resolve(nationId.toString());
    }
}
