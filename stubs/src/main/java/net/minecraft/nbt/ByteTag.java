// Stand-in for Minecraft's ByteTag: one byte held in an NBT tag.
package net.minecraft.nbt;

public class ByteTag extends NumericTag {
    private final byte value;
    ByteTag(byte value) { this.value = value; }
    public static ByteTag valueOf(byte value) { return new ByteTag(value); }
    public static ByteTag valueOf(boolean value) { return new ByteTag((byte) (value ? 1 : 0)); }
    @Override public byte getId() { return TAG_BYTE; }
    @Override public Number getAsNumber() { return value; }
    @Override public String toString() { return value + "b"; }
}
