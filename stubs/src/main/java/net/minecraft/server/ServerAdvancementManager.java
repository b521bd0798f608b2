// Stand-in for Minecraft's ServerAdvancementManager: the server's advancements by id (the host adds them).
package net.minecraft.server;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import java.util.LinkedHashMap;
import java.util.Map;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();
    public void add(AdvancementHolder h) { advancements.put(h.id(), h); }
    public AdvancementHolder get(ResourceLocation id) { return advancements.get(id); }
}
