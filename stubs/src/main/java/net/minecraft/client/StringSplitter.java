// Stand-in for Minecraft's StringSplitter: wraps text by a per-character width.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    private final WidthProvider widths;
    public StringSplitter(WidthProvider widths) { this.widths = widths; }
    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        List<FormattedText> out = new ArrayList<>();
        // Every character counts as wide as 'a'; Minecraft measures each character's own width.
        int per = Math.max(1, (int) (maxWidth / Math.max(1f, widths.getWidth('a'))));
        for (String line : net.minecraft.client.gui.Font.wrapChars(text.getString(), per)) out.add(FormattedText.of(line));
        return out;
    }
    @FunctionalInterface public interface WidthProvider { float getWidth(int codePoint); }
}
