// Stand-in for Minecraft's DataSlot: the members this mod calls, plain state, no game engine.
package net.minecraft.world.inventory;

public abstract class DataSlot {
    private int prevValue;
    public static DataSlot forContainer(ContainerData data, int index) { return new DataSlot() { public int get() { return data.get(index); } public void set(int v) { data.set(index, v); } }; }
    public static DataSlot shared(int[] data, int index) { return new DataSlot() { public int get() { return data[index]; } public void set(int v) { data[index] = v; } }; }
    public static DataSlot standalone() { return new DataSlot() { private int value; public int get() { return value; } public void set(int v) { value = v; } }; }
    public abstract int get();
    public abstract void set(int value);
    public boolean checkAndClearUpdateFlag() { int v = get(); boolean changed = v != prevValue; prevValue = v; return changed; }
}
