// Stand-in for Minecraft's FriendlyByteBuf: a growable byte array with a read and a write index.
package net.minecraft.network;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.StreamDecoder;
import net.minecraft.network.codec.StreamEncoder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.IntFunction;

public class FriendlyByteBuf {
    private byte[] data = new byte[64];
    private int readerIndex, writerIndex;

    public FriendlyByteBuf() {}
    /**
     * Copies the source's unread bytes into a new array, so reading or writing here leaves the
     * source untouched, unlike Minecraft's FriendlyByteBuf, which wraps the given buffer and
     * shares its bytes and indexes.
     */
    public FriendlyByteBuf(FriendlyByteBuf source) { data = Arrays.copyOfRange(source.data, source.readerIndex, Math.max(source.writerIndex, source.readerIndex + 1)); writerIndex = source.writerIndex - source.readerIndex; }

    private void ensure(int n) { if (writerIndex + n > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + n)); }
    private void need(int n) { if (readerIndex + n > writerIndex) throw new IndexOutOfBoundsException("Not enough bytes to read: " + n); }
    public int readableBytes() { return writerIndex - readerIndex; }
    public int readerIndex() { return readerIndex; }
    public int writerIndex() { return writerIndex; }
    public FriendlyByteBuf clear() { readerIndex = writerIndex = 0; return this; }

    public FriendlyByteBuf writeByte(int v) { ensure(1); data[writerIndex++] = (byte) v; return this; }
    public byte readByte() { need(1); return data[readerIndex++]; }
    public short readUnsignedByte() { return (short) (readByte() & 0xFF); }
    public FriendlyByteBuf writeBytes(byte[] b) { ensure(b.length); System.arraycopy(b, 0, data, writerIndex, b.length); writerIndex += b.length; return this; }
    public FriendlyByteBuf readBytes(byte[] dst) { need(dst.length); System.arraycopy(data, readerIndex, dst, 0, dst.length); readerIndex += dst.length; return this; }
    public FriendlyByteBuf writeBoolean(boolean v) { return writeByte(v ? 1 : 0); }
    public boolean readBoolean() { return readByte() != 0; }
    public FriendlyByteBuf writeShort(int v) { writeByte(v >> 8); return writeByte(v); }
    public short readShort() { return (short) ((readByte() & 0xFF) << 8 | readByte() & 0xFF); }
    public FriendlyByteBuf writeInt(int v) { for (int s = 24; s >= 0; s -= 8) writeByte(v >> s); return this; }
    public int readInt() { int v = 0; for (int i = 0; i < 4; i++) v = v << 8 | readByte() & 0xFF; return v; }
    public FriendlyByteBuf writeLong(long v) { for (int s = 56; s >= 0; s -= 8) writeByte((int) (v >> s)); return this; }
    public long readLong() { long v = 0; for (int i = 0; i < 8; i++) v = v << 8 | readByte() & 0xFF; return v; }
    public FriendlyByteBuf writeFloat(float v) { return writeInt(Float.floatToIntBits(v)); }
    public float readFloat() { return Float.intBitsToFloat(readInt()); }
    public FriendlyByteBuf writeDouble(double v) { return writeLong(Double.doubleToLongBits(v)); }
    public double readDouble() { return Double.longBitsToDouble(readLong()); }
    public FriendlyByteBuf writeVarInt(int v) { while ((v & ~0x7F) != 0) { writeByte(v & 0x7F | 0x80); v >>>= 7; } return writeByte(v); }
    /**
     * Stops after five bytes and returns what it has, where Minecraft throws a "VarInt too big"
     * exception.
     */
    public int readVarInt() { int v = 0, s = 0; byte b; do { b = readByte(); v |= (b & 0x7F) << s; s += 7; } while ((b & 0x80) != 0 && s < 35); return v; }
    public FriendlyByteBuf writeVarLong(long v) { while ((v & ~0x7FL) != 0) { writeByte((int) (v & 0x7F) | 0x80); v >>>= 7; } return writeByte((int) v); }
    /**
     * Stops after ten bytes the same way, where Minecraft throws for a VarLong that is too long.
     */
    public long readVarLong() { long v = 0; int s = 0; byte b; do { b = readByte(); v |= (long) (b & 0x7F) << s; s += 7; } while ((b & 0x80) != 0 && s < 70); return v; }
    public FriendlyByteBuf writeUtf(String s) { return writeByteArray(s.getBytes(StandardCharsets.UTF_8)); }
    /**
     * The max argument is ignored here, while Minecraft's writeUtf throws when the string is
     * longer than max.
     */
    public FriendlyByteBuf writeUtf(String s, int max) { return writeUtf(s); }
    public String readUtf() { return new String(readByteArray(), StandardCharsets.UTF_8); }
    /**
     * The max argument is ignored here, while Minecraft's readUtf throws when the string read is
     * longer than max.
     */
    public String readUtf(int max) { return readUtf(); }
    public FriendlyByteBuf writeByteArray(byte[] b) { writeVarInt(b.length); return writeBytes(b); }
    public byte[] readByteArray() { return readByteArray(Integer.MAX_VALUE); }
    public byte[] readByteArray(int max) {
        int n = readVarInt();
        if (n > max) throw new IllegalStateException("ByteArray with size " + n + " is bigger than allowed " + max);
        byte[] b = new byte[n]; readBytes(b); return b;
    }
    public FriendlyByteBuf writeVarIntArray(int[] a) { writeVarInt(a.length); for (int v : a) writeVarInt(v); return this; }
    public int[] readVarIntArray() { return readVarIntArray(Integer.MAX_VALUE); }
    public int[] readVarIntArray(int max) {
        int n = readVarInt();
        if (n > max) throw new IllegalStateException("VarIntArray with size " + n + " is bigger than allowed " + max);
        int[] a = new int[n]; for (int i = 0; i < n; i++) a[i] = readVarInt(); return a;
    }
    public FriendlyByteBuf writeLongArray(long[] a) { writeVarInt(a.length); for (long v : a) writeLong(v); return this; }
    public long[] readLongArray() { long[] a = new long[readVarInt()]; for (int i = 0; i < a.length; i++) a[i] = readLong(); return a; }
    public FriendlyByteBuf writeUUID(UUID id) { writeLong(id.getMostSignificantBits()); return writeLong(id.getLeastSignificantBits()); }
    public UUID readUUID() { return new UUID(readLong(), readLong()); }
    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) { return writeUtf(id.toString()); }
    public ResourceLocation readResourceLocation() { return ResourceLocation.parse(readUtf()); }
    public FriendlyByteBuf writeBlockPos(BlockPos p) { return writeLong(p.asLong()); }
    public BlockPos readBlockPos() { return BlockPos.of(readLong()); }
    public void writeVec3(Vec3 v) { writeDouble(v.x); writeDouble(v.y); writeDouble(v.z); }
    public Vec3 readVec3() { return new Vec3(readDouble(), readDouble(), readDouble()); }
    public FriendlyByteBuf writeEnum(Enum<?> e) { return writeVarInt(e.ordinal()); }
    public <T extends Enum<T>> T readEnum(Class<T> c) { return c.getEnumConstants()[readVarInt()]; }
    /**
     * Writes a boolean flag and then the tag as a length-prefixed byte array, and writes only
     * false for a tag that is not a CompoundTag; Minecraft writes any tag's type and payload
     * directly, with an end tag for null.
     */
    public FriendlyByteBuf writeNbt(Tag tag) {
        if (!(tag instanceof CompoundTag c)) return writeBoolean(false);
        writeBoolean(true);
        try { ByteArrayOutputStream o = new ByteArrayOutputStream(); NbtIo.write(c, new DataOutputStream(o)); return writeByteArray(o.toByteArray()); }
        catch (IOException e) { throw new UncheckedIOException(e); }
    }
    public CompoundTag readNbt() {
        if (!readBoolean()) return null;
        try { return NbtIo.read(new DataInputStream(new ByteArrayInputStream(readByteArray())), NbtAccounter.unlimitedHeap()); }
        catch (IOException e) { throw new UncheckedIOException(e); }
    }
    public <T> void writeCollection(Collection<T> c, StreamEncoder<? super FriendlyByteBuf, T> enc) { writeVarInt(c.size()); for (T t : c) enc.encode(this, t); }
    public <T, C extends Collection<T>> C readCollection(IntFunction<C> factory, StreamDecoder<? super FriendlyByteBuf, T> dec) {
        int n = readVarInt(); C c = factory.apply(n); for (int i = 0; i < n; i++) c.add(dec.decode(this)); return c;
    }
    public <T> List<T> readList(StreamDecoder<? super FriendlyByteBuf, T> dec) { return readCollection(ArrayList::new, dec); }
}
