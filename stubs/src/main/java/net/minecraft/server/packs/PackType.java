// Stand-in for Minecraft's PackType: the two kinds of pack, server data and client assets, by their folder.
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES("assets"),
    SERVER_DATA("data");

    private final String directory;
    PackType(String directory) { this.directory = directory; }
    public String getDirectory() { return directory; }
}
