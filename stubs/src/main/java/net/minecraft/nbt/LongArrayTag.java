// Stand-in for Minecraft's LongArrayTag: a long array held in an NBT tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class LongArrayTag implements Tag {
    private long[] data;
    public LongArrayTag(long[] data) { this.data = data; }
    public LongArrayTag(List<Long> data) { this.data = new long[data.size()]; for (int i = 0; i < this.data.length; i++) this.data[i] = data.get(i); }
    public long[] getAsLongArray() { return data; }
    public int size() { return data.length; }
    @Override public byte getId() { return TAG_LONG_ARRAY; }
    @Override public Tag copy() { return new LongArrayTag(data.clone()); }
    @Override public void write(DataOutput out) throws IOException { out.writeInt(data.length); for (long v : data) out.writeLong(v); }
    /**
     * Elements print as bare numbers in this stub, unlike Minecraft, which suffixes each one with
     * L.
     */
    @Override public String toString() { StringBuilder b = new StringBuilder("[L;"); for (int i = 0; i < data.length; i++) { if (i > 0) b.append(','); b.append(data[i]); } return b.append(']').toString(); }
    @Override public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
