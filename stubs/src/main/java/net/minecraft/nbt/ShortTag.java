// Stand-in for Minecraft's ShortTag: one short held in an NBT tag.
package net.minecraft.nbt;

public class ShortTag extends NumericTag {
    private final short value;
    ShortTag(short value) { this.value = value; }
    public static ShortTag valueOf(short value) { return new ShortTag(value); }
    @Override public byte getId() { return TAG_SHORT; }
    @Override public Number getAsNumber() { return value; }
    @Override public String toString() { return value + "s"; }
}
