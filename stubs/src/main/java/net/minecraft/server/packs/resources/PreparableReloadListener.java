// Stand-in for Minecraft's PreparableReloadListener: something reloaded from data files.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    /** Reloads from the given files at once (the host calls this; no background preparation here). */
    void reload(ResourceManager manager);
    default String getName() { return getClass().getSimpleName(); }
}
