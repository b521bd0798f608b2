// Stand-in for Minecraft's SavedData: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.datafix.DataFixTypes;

public abstract class SavedData {
    private boolean dirty;
    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);
    public void setDirty() { setDirty(true); }
    public void setDirty(boolean dirty) { this.dirty = dirty; }
    public boolean isDirty() { return dirty; }
    /**
     * Writes a fixed DataVersion, while Minecraft writes the running game's current version.
     */
    public CompoundTag save(HolderLookup.Provider registries) { CompoundTag t = new CompoundTag(); t.put("data", save(new CompoundTag(), registries)); t.putInt("DataVersion", 3955); return t; }
    public void save(File file, HolderLookup.Provider registries) {
        if (!dirty) return;
        // A write failure is rethrown and keeps the dirty flag set, while Minecraft logs it and
        // clears the flag.
        try { net.minecraft.nbt.NbtIo.writeCompressed(save(registries), file.toPath()); } catch (java.io.IOException e) { throw new java.io.UncheckedIOException(e); }
        dirty = false;
    }
    public record Factory<T extends SavedData>(Supplier<T> constructor, BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer, DataFixTypes type) {
        public Factory(Supplier<T> constructor, BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer) { this(constructor, deserializer, null); }
    }
}
