// Stand-in for ManasCore's Storage: data attached to a holder (an entity), saved to and loaded from NBT.
package io.github.manasmods.manascore.storage.api;

import net.minecraft.nbt.CompoundTag;

public abstract class Storage {
    protected final StorageHolder holder;
    private boolean dirty;

    protected Storage(StorageHolder holder) { this.holder = holder; }

    public abstract void save(CompoundTag data);
    public abstract void load(CompoundTag data);

    public StorageHolder getHolder() { return holder; }
    public void markDirty() { dirty = true; }
    public boolean isDirty() { return dirty; }
    public void clearDirty() { dirty = false; }
}
