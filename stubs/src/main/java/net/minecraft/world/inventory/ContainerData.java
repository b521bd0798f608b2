// Stand-in for Minecraft's ContainerData: the members this mod calls, plain state, no game engine.
package net.minecraft.world.inventory;

public interface ContainerData {
    int get(int index);
    void set(int index, int value);
    int getCount();
}
