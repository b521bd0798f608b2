// Stand-in for Minecraft's IntTag: one int held in an NBT tag.
package net.minecraft.nbt;

public class IntTag extends NumericTag {
    private final int value;
    IntTag(int value) { this.value = value; }
    public static IntTag valueOf(int value) { return new IntTag(value); }
    @Override public byte getId() { return TAG_INT; }
    @Override public Number getAsNumber() { return value; }
    @Override public String toString() { return value + ""; }
}
