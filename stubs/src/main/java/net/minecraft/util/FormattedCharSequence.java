// Stand-in for Minecraft's FormattedCharSequence: styled text laid out for drawing.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = forward("", Style.EMPTY);
    String text();
    static FormattedCharSequence forward(String s, Style style) { return () -> s; }
}
