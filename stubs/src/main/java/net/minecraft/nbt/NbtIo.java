// Stand-in for Minecraft's NbtIo: reads and writes compound tags as (gzipped) binary data.
package net.minecraft.nbt;

import java.io.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class NbtIo {
    public static CompoundTag readCompressed(Path file, NbtAccounter acc) throws IOException {
        try (InputStream in = Files.newInputStream(file)) { return readCompressed(in, acc); }
    }
    public static CompoundTag readCompressed(InputStream in, NbtAccounter acc) throws IOException {
        return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(in))), acc);
    }
    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        if (file.getParent() != null) Files.createDirectories(file.getParent());
        try (OutputStream o = Files.newOutputStream(file)) { writeCompressed(tag, o); }
    }
    public static void writeCompressed(CompoundTag tag, OutputStream o) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(o)));
        write(tag, out); out.close();
    }
    public static void write(CompoundTag tag, DataOutput out) throws IOException { out.writeByte(Tag.TAG_COMPOUND); out.writeUTF(""); tag.write(out); }
    /**
     * The accounter is ignored, so no size quota or nesting-depth limit is enforced. Minecraft
     * throws when either is exceeded.
     */
    public static CompoundTag read(DataInput in, NbtAccounter acc) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a compound tag");
        in.readUTF();
        return (CompoundTag) readTag(type, in);
    }
    static Tag readTag(byte type, DataInput in) throws IOException {
        switch (type) {
            case Tag.TAG_BYTE: return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT: return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT: return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT: return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE: return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_STRING: return StringTag.valueOf(in.readUTF());
            case Tag.TAG_BYTE_ARRAY: { byte[] a = new byte[in.readInt()]; in.readFully(a); return new ByteArrayTag(a); }
            case Tag.TAG_INT_ARRAY: { int[] a = new int[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return new IntArrayTag(a); }
            case Tag.TAG_LONG_ARRAY: { long[] a = new long[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); return new LongArrayTag(a); }
            case Tag.TAG_LIST: {
                byte et = in.readByte(); int n = in.readInt(); ListTag l = new ListTag();
                for (int i = 0; i < n; i++) l.add(readTag(et, in));
                return l;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag c = new CompoundTag(); byte t;
                while ((t = in.readByte()) != Tag.TAG_END) { String k = in.readUTF(); c.put(k, readTag(t, in)); }
                return c;
            }
            default: throw new IOException("Unknown tag type " + type);
        }
    }
}
