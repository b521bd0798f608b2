// Stand-in for Minecraft's CustomData: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item.component;

import java.util.function.Consumer;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());
    private final CompoundTag tag;
    private CustomData(CompoundTag tag) { this.tag = tag; }
    public static CustomData of(CompoundTag tag) { return new CustomData(tag.copy()); }
    public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> f) {
        CompoundTag t = stack.getOrDefault(type, EMPTY).copyTag(); f.accept(t);
        if (t.isEmpty()) stack.remove(type); else stack.set(type, new CustomData(t));
    }
    public static void set(DataComponentType<CustomData> type, ItemStack stack, CompoundTag tag) { if (tag.isEmpty()) stack.remove(type); else stack.set(type, of(tag)); }
    public CustomData update(Consumer<CompoundTag> f) { CompoundTag t = tag.copy(); f.accept(t); return new CustomData(t); }
    public boolean contains(String key) { return tag.contains(key); }
    public boolean isEmpty() { return tag.isEmpty(); }
    public CompoundTag copyTag() { return tag.copy(); }
    @Deprecated public CompoundTag getUnsafe() { return tag; }
    public boolean equals(Object o) { return o instanceof CustomData c && c.tag.equals(tag); }
    public int hashCode() { return tag.hashCode(); }
    public String toString() { return tag.toString(); }
}
