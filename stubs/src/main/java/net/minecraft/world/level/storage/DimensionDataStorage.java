// Stand-in for Minecraft's DimensionDataStorage: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.storage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final File dataFolder; private final HolderLookup.Provider registries;
    /**
     * With no data folder, nothing is read or written, and values live only in the cache.
     */
    public DimensionDataStorage() { this(null, new RegistryAccess.Frozen() {}); }
    public DimensionDataStorage(File dataFolder, HolderLookup.Provider registries) { this.dataFolder = dataFolder; this.registries = registries; }
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T v = get(factory, name);
        if (v == null) { v = factory.constructor().get(); set(name, v); }
        return v;
    }
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData d = cache.get(name);
        if (d == null && dataFolder != null) {
            File f = new File(dataFolder, name + ".dat");
            if (f.exists()) try {
                CompoundTag t = net.minecraft.nbt.NbtIo.readCompressed(f.toPath(), net.minecraft.nbt.NbtAccounter.unlimitedHeap());
                // Reads the tag without data fixing and ignores the factory's DataFixTypes, which
                // Minecraft uses to upgrade old files.
                d = factory.deserializer().apply(t.getCompound("data"), registries); cache.put(name, d);
            } catch (java.io.IOException e) { throw new java.io.UncheckedIOException(e); }
        }
        return (T) d;
    }
    public void set(String name, SavedData data) { cache.put(name, data); }
    public void save() { if (dataFolder == null || cache.isEmpty()) return; dataFolder.mkdirs(); cache.forEach((n, d) -> d.save(new File(dataFolder, n + ".dat"), registries)); }
}
