// Stand-in for Minecraft's TagParser: parses the text (SNBT) form that the tags' toString writes.
package net.minecraft.nbt;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.network.chat.Component;
import java.util.ArrayList;
import java.util.List;

public class TagParser {
    private static final SimpleCommandExceptionType BAD = new SimpleCommandExceptionType(Component.literal("Invalid NBT"));
    private final StringReader r;
    public TagParser(StringReader r) { this.r = r; }
    /**
     * Text after the closing brace is ignored here, whereas Minecraft rejects trailing data.
     */
    public static CompoundTag parseTag(String s) throws CommandSyntaxException { return new TagParser(new StringReader(s)).readStruct(); }
    public CompoundTag readStruct() throws CommandSyntaxException {
        expect('{'); CompoundTag c = new CompoundTag(); r.skipWhitespace();
        while (r.canRead() && r.peek() != '}') {
            r.skipWhitespace(); String k = r.readString(); expect(':'); c.put(k, readValue()); r.skipWhitespace();
            if (r.canRead() && r.peek() == ',') r.skip(); else break;
            r.skipWhitespace();
        }
        expect('}'); return c;
    }
    public Tag readValue() throws CommandSyntaxException {
        r.skipWhitespace();
        if (!r.canRead()) throw BAD.createWithContext(r);
        char c = r.peek();
        if (c == '{') return readStruct();
        if (c == '[') return readList();
        if (StringReader.isQuotedStringStart(c)) return StringTag.valueOf(r.readQuotedString());
        String s = r.readUnquotedString();
        if (s.isEmpty()) throw BAD.createWithContext(r);
        return typed(s);
    }
    private static Tag typed(String s) {
        try {
            char last = Character.toLowerCase(s.charAt(s.length() - 1)); String b = s.substring(0, s.length() - 1);
            switch (last) {
                case 'b': return ByteTag.valueOf(Byte.parseByte(b));
                case 's': return ShortTag.valueOf(Short.parseShort(b));
                case 'l': return LongTag.valueOf(Long.parseLong(b));
                case 'f': return FloatTag.valueOf(Float.parseFloat(b));
                case 'd': return DoubleTag.valueOf(Double.parseDouble(b));
                default:
            }
            // Case-sensitive here, whereas Minecraft accepts true and false in any case.
            if (s.equals("true") || s.equals("false")) return ByteTag.valueOf(s.equals("true"));
            if (s.contains(".") || s.contains("e") || s.contains("E")) return DoubleTag.valueOf(Double.parseDouble(s));
            // Leading zeros are accepted here, so 007 becomes the int 7, whereas Minecraft keeps
            // it as a string.
            return IntTag.valueOf(Integer.parseInt(s));
        } catch (NumberFormatException e) { return StringTag.valueOf(s); }
    }
    private Tag readList() throws CommandSyntaxException {
        expect('[');
        if (r.canRead(2) && r.peek(1) == ';' && "BIL".indexOf(r.peek()) >= 0) {
            char kind = r.read(); r.skip(); List<Long> v = new ArrayList<>(); r.skipWhitespace();
            while (r.canRead() && r.peek() != ']') {
                // Any numeric element is accepted and narrowed here, and a non-numeric one throws
                // ClassCastException. Minecraft requires the array's own element type.
                Tag t = readValue(); v.add(((NumericTag) t).getAsLong()); r.skipWhitespace();
                if (r.canRead() && r.peek() == ',') r.skip(); else break;
            }
            expect(']');
            if (kind == 'I') return new IntArrayTag(v.stream().mapToInt(Long::intValue).toArray());
            if (kind == 'L') return new LongArrayTag(v.stream().mapToLong(Long::longValue).toArray());
            byte[] a = new byte[v.size()]; for (int i = 0; i < a.length; i++) a[i] = v.get(i).byteValue(); return new ByteArrayTag(a);
        }
        ListTag l = new ListTag(); r.skipWhitespace();
        while (r.canRead() && r.peek() != ']') {
            l.add(readValue()); r.skipWhitespace();
            if (r.canRead() && r.peek() == ',') r.skip(); else break;
            r.skipWhitespace();
        }
        expect(']'); return l;
    }
    private void expect(char c) throws CommandSyntaxException { r.skipWhitespace(); r.expect(c); }
}
