// Stand-in for Minecraft's TextColor: an RGB text colour.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;
    private TextColor(int value, String name) { this.value = value & 0xFFFFFF; this.name = name; }
    public static TextColor fromRgb(int rgb) { return new TextColor(rgb, null); }
    public static TextColor fromLegacyFormat(ChatFormatting f) { return f.isColor() ? new TextColor(f.getColor(), f.getName()) : null; }
    public static com.mojang.serialization.DataResult<TextColor> parseColor(String s) {
        try {
            // A value above FFFFFF is cut to its low 24 bits by the constructor, so #1000000 gives
            // 0, while Minecraft rejects it as out of range.
            if (s.startsWith("#")) return com.mojang.serialization.DataResult.success(fromRgb(Integer.parseInt(s.substring(1), 16)));
        } catch (NumberFormatException e) { return com.mojang.serialization.DataResult.error(() -> "Invalid color value: " + s); }
        ChatFormatting f = ChatFormatting.getByName(s);
        return f == null || !f.isColor() ? com.mojang.serialization.DataResult.error(() -> "Invalid color name: " + s) : com.mojang.serialization.DataResult.success(fromLegacyFormat(f));
    }
    public int getValue() { return value; }
    public String serialize() { return name != null ? name : String.format("#%06X", value); }
    @Override public String toString() { return serialize(); }
    @Override public boolean equals(Object o) { return o instanceof TextColor t && t.value == value; }
    @Override public int hashCode() { return value; }
}
