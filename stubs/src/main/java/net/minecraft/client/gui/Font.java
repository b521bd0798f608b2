// Stand-in for Minecraft's Font: a fixed-width measure (6 px a character, 9 px a line); drawing does nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.StringSplitter;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    /**
     * Counts every code point at 6 px, section-sign formatting codes included; Minecraft skips
     * formatting codes and uses each glyph's own width.
     */
    public int width(String text) { return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH; }
    public int width(FormattedText text) { return width(text.getString()); }
    public int width(FormattedCharSequence seq) {
        int[] n = {0};
        seq.accept((index, style, codePoint) -> { n[0]++; return true; });
        return n[0] * CHAR_WIDTH;
    }
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        return text.length() <= chars ? text : text.substring(0, chars);
    }
    public String plainSubstrByWidth(String text, int maxWidth, boolean tail) {
        if (!tail) return plainSubstrByWidth(text, maxWidth);
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        return text.length() <= chars ? text : text.substring(text.length() - chars);
    }
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        // Lines are rebuilt from the plain string with Style.EMPTY, so the text's styles are lost;
        // Minecraft keeps them on each line.
        for (String line : wrap(text.getString(), maxWidth)) out.add(FormattedCharSequence.forward(line, Style.EMPTY));
        return out;
    }
    private final StringSplitter splitter = new StringSplitter(s -> CHAR_WIDTH);
    public StringSplitter getSplitter() { return splitter; }
    public FormattedText substrByWidth(FormattedText text, int maxWidth) { return FormattedText.of(plainSubstrByWidth(text.getString(), maxWidth)); }
    private static List<String> wrap(String s, int maxWidth) { return wrapChars(s, Math.max(1, maxWidth / CHAR_WIDTH)); }
    public static List<String> wrapChars(String s, int per) {
        List<String> lines = new ArrayList<>();
        for (String para : s.split("\n", -1)) {
            StringBuilder cur = new StringBuilder();
            for (String word : para.split(" ")) {
                while (word.length() > per) {
                    if (cur.length() > 0) { lines.add(cur.toString()); cur.setLength(0); }
                    lines.add(word.substring(0, per));
                    word = word.substring(per);
                }
                if (cur.length() > 0 && cur.length() + 1 + word.length() > per) { lines.add(cur.toString()); cur.setLength(0); }
                if (cur.length() > 0) cur.append(' ');
                cur.append(word);
            }
            lines.add(cur.toString());
        }
        return lines;
    }
    public int drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers, DisplayMode mode, int bg, int light) { return (int) x + width(text); }
    public int drawInBatch(Component text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers, DisplayMode mode, int bg, int light) { return (int) x + width(text); }
    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers, DisplayMode mode, int bg, int light) { return (int) x + width(text); }

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }
}
