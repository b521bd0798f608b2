// Stand-in for FML's ModList: answers from the mod ids (and containers) the host loaded.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> loaded = new LinkedHashMap<>();

    public static ModList get() { return INSTANCE; }

    /** The host adds each mod it loaded; a mod present without code of its own has no container. */
    public void addLoaded(String modId, ModContainer container) { loaded.put(modId, container); }
    public void addLoaded(String modId) { loaded.putIfAbsent(modId, null); }

    public boolean isLoaded(String modId) { return loaded.containsKey(modId); }
}
