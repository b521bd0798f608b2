// Stand-in for Minecraft's ByteArrayTag: a byte array held in an NBT tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class ByteArrayTag implements Tag {
    private byte[] data;
    public ByteArrayTag(byte[] data) { this.data = data; }
    public ByteArrayTag(List<Byte> data) { this.data = new byte[data.size()]; for (int i = 0; i < this.data.length; i++) this.data[i] = data.get(i); }
    public byte[] getAsByteArray() { return data; }
    public int size() { return data.length; }
    @Override public byte getId() { return TAG_BYTE_ARRAY; }
    @Override public Tag copy() { return new ByteArrayTag(data.clone()); }
    @Override public void write(DataOutput out) throws IOException { out.writeInt(data.length); for (byte v : data) out.writeByte(v); }
    /**
     * Elements print as bare numbers in this stub, unlike Minecraft, which suffixes each one with
     * B.
     */
    @Override public String toString() { StringBuilder b = new StringBuilder("[B;"); for (int i = 0; i < data.length; i++) { if (i > 0) b.append(','); b.append(data[i]); } return b.append(']').toString(); }
    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
