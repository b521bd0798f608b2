// Stand-in for Minecraft's FormattedText: text that can be read as a plain string or visited piece by piece.
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {
    FormattedText EMPTY = () -> "";
    String getString();
    default <T> Optional<T> visit(ContentConsumer<T> c) { return c.accept(getString()); }
    default <T> Optional<T> visit(StyledContentConsumer<T> c, Style style) { return c.accept(style, getString()); }
    static FormattedText of(String s) { return () -> s; }
    interface ContentConsumer<T> { Optional<T> accept(String text); }
    interface StyledContentConsumer<T> { Optional<T> accept(Style style, String text); }
}
