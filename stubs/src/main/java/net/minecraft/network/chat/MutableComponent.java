// Stand-in for Minecraft's MutableComponent: a component whose style and siblings can be changed.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;
    MutableComponent(ComponentContents contents) { this.contents = contents; }
    public static MutableComponent create(ComponentContents contents) { return new MutableComponent(contents); }
    @Override public ComponentContents getContents() { return contents; }
    @Override public List<Component> getSiblings() { return siblings; }
    @Override public Style getStyle() { return style; }
    public MutableComponent setStyle(Style s) { style = s == null ? Style.EMPTY : s; return this; }
    public MutableComponent append(String s) { return append(Component.literal(s)); }
    public MutableComponent append(Component c) { siblings.add(c); return this; }
    public MutableComponent withStyle(UnaryOperator<Style> op) { return setStyle(op.apply(style)); }
    public MutableComponent withStyle(Style s) { return setStyle(s.applyTo(style)); }
    public MutableComponent withStyle(ChatFormatting... fs) { return setStyle(style.applyFormats(fs)); }
    public MutableComponent withStyle(ChatFormatting f) { return setStyle(style.applyFormat(f)); }
    public MutableComponent withColor(int rgb) { return setStyle(style.withColor(rgb)); }
    @Override public String toString() { return getString(); }
    @Override public boolean equals(Object o) {
        // Compares contents only by their resolved text, so a literal and a translatable component
        // that read the same count as equal; Minecraft compares the contents objects themselves.
        return o instanceof MutableComponent m && m.contents.text().equals(contents.text()) && m.style.equals(style) && m.siblings.equals(siblings);
    }
    @Override public int hashCode() { return contents.text().hashCode() * 31 + siblings.hashCode(); }
}
