// Stand-in for Minecraft's NbtAccounter: the read quota passed to NbtIo.
package net.minecraft.nbt;

public class NbtAccounter {
    private final long quota;
    private NbtAccounter(long quota) { this.quota = quota; }
    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE); }
    public static NbtAccounter create(long quota) { return new NbtAccounter(quota); }
}
