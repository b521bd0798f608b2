// Stand-in for Minecraft's PlayerAdvancements: one player's advancement progress.
package net.minecraft.server;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import java.util.HashMap;
import java.util.Map;

public class PlayerAdvancements {
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();
    public AdvancementProgress getOrStartProgress(AdvancementHolder h) { return progress.computeIfAbsent(h, k -> new AdvancementProgress(java.util.List.copyOf(k.value().criteria().keySet()))); }
    /**
     * This only records the criterion; the game also gives rewards and announces completion.
     */
    public boolean award(AdvancementHolder h, String criterion) { return getOrStartProgress(h).grantProgress(criterion); }
    public boolean revoke(AdvancementHolder h, String criterion) { return getOrStartProgress(h).revokeProgress(criterion); }
}
