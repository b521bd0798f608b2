// Stand-in for Minecraft's ComponentContents: the own text of a component (literal or translated).
package net.minecraft.network.chat;

public interface ComponentContents {
    String text();
    ComponentContents EMPTY = () -> "";
    record Literal(String text) implements ComponentContents {}
    record Keybind(String name) implements ComponentContents { public String text() { return name; } }
}
