// Stand-in for Minecraft's ListTag: a real list of NBT tags.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;
    public ListTag() { this(new ArrayList<>(), TAG_END); }
    ListTag(List<Tag> list, byte type) { this.list = list; this.type = type; }
    @Override public byte getId() { return TAG_LIST; }
    public int getElementType() { return type; }
    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }
    private void check(Tag t) {
        if (t.getId() == TAG_END) throw new UnsupportedOperationException("Can't add end tag");
        if (!list.isEmpty() && type != TAG_END && t.getId() != type) throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + type);
        type = t.getId();
    }
    /**
     * Replacing the only element may change the element type here, whereas Minecraft rejects any
     * mismatched type.
     */
    @Override public Tag set(int i, Tag t) { if (list.size() == 1) type = TAG_END; check(t); return list.set(i, t); }
    @Override public void add(int i, Tag t) { check(t); list.add(i, t); }
    @Override public Tag remove(int i) { Tag t = list.remove(i); if (list.isEmpty()) type = TAG_END; return t; }
    /**
     * Throws on a type mismatch here, whereas Minecraft's addTag and setTag return false.
     */
    public boolean addTag(int i, Tag t) { add(i, t); return true; }
    public boolean setTag(int i, Tag t) { set(i, t); return true; }
    public CompoundTag getCompound(int i) { return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag(); }
    public ListTag getList(int i) { return i >= 0 && i < size() && get(i) instanceof ListTag l ? l : new ListTag(); }
    public String getString(int i) { return i >= 0 && i < size() ? get(i).getAsString() : ""; }
    /**
     * Converts any numeric element here, whereas Minecraft's per-index getters give 0 unless the
     * element has exactly the requested type.
     */
    private NumericTag num(int i) { return i >= 0 && i < size() && get(i) instanceof NumericTag n ? n : null; }
    public int getInt(int i) { NumericTag n = num(i); return n == null ? 0 : n.getAsInt(); }
    public short getShort(int i) { NumericTag n = num(i); return n == null ? 0 : n.getAsShort(); }
    public double getDouble(int i) { NumericTag n = num(i); return n == null ? 0 : n.getAsDouble(); }
    public float getFloat(int i) { NumericTag n = num(i); return n == null ? 0 : n.getAsFloat(); }
    public long getLong(int i) { NumericTag n = num(i); return n == null ? 0 : n.getAsLong(); }
    public int[] getIntArray(int i) { return i >= 0 && i < size() && get(i) instanceof IntArrayTag a ? a.getAsIntArray() : new int[0]; }
    @Override public ListTag copy() { List<Tag> c = new ArrayList<>(); for (Tag t : list) c.add(t.copy()); return new ListTag(c, type); }
    @Override public void write(DataOutput out) throws IOException {
        out.writeByte(type); out.writeInt(list.size()); for (Tag t : list) t.write(out);
    }
    @Override public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) { if (i > 0) b.append(','); b.append(list.get(i)); }
        return b.append(']').toString();
    }
}
