// Stand-in for Minecraft's FormattedCharSequence: styled text handed out character by character.
package net.minecraft.util;

import net.minecraft.network.chat.Style;
import java.util.List;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;
    boolean accept(FormattedCharSink sink);
    static FormattedCharSequence forward(String s, Style style) {
        return sink -> {
            // A lone surrogate reaches the sink unchanged here, unlike the game, which sends
            // U+FFFD in its place.
            for (int i = 0; i < s.length(); ) { int cp = s.codePointAt(i); if (!sink.accept(i, style, cp)) return false; i += Character.charCount(cp); }
            return true;
        };
    }
    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        return sink -> { for (FormattedCharSequence p : parts) if (!p.accept(sink)) return false; return true; };
    }
    static FormattedCharSequence composite(FormattedCharSequence a, FormattedCharSequence b) { return composite(List.of(a, b)); }
}
