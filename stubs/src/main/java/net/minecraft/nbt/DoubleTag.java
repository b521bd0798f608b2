// Stand-in for Minecraft's DoubleTag: one double held in an NBT tag.
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    private final double value;
    DoubleTag(double value) { this.value = value; }
    public static DoubleTag valueOf(double value) { return new DoubleTag(value); }
    @Override public byte getId() { return TAG_DOUBLE; }
    @Override public Number getAsNumber() { return value; }
    @Override public String toString() { return value + "d"; }
}
