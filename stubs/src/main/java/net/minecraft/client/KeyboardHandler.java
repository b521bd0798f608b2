// Stand-in for Minecraft's KeyboardHandler: the clipboard text.
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";
    public void setClipboard(String text) { clipboard = text; }
}
