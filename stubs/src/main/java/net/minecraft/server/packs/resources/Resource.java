// Stand-in for Minecraft's Resource: one data/asset file, opened on demand.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class Resource {
    /**
     * The source pack is only a name string here, where Minecraft's Resource holds the
     * PackResources it came from.
     */
    private final String packId;
    private final IoSupplier opener;
    public Resource(String packId, IoSupplier opener) { this.packId = packId; this.opener = opener; }
    public InputStream open() throws IOException { return opener.get(); }
    public BufferedReader openAsReader() throws IOException { return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8)); }
    @FunctionalInterface public interface IoSupplier { InputStream get() throws IOException; }
}
