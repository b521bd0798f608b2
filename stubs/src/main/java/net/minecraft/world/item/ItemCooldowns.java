// Stand-in for Minecraft's ItemCooldowns: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, int[]> cooldowns = new HashMap<>();
    private int tickCount;
    public boolean isOnCooldown(Item item) { return getCooldownPercent(item, 0f) > 0f; }
    public float getCooldownPercent(Item item, float partial) {
        int[] c = cooldowns.get(item); if (c == null) return 0f;
        float total = c[1] - c[0], left = c[1] - (tickCount + partial);
        return Math.max(0f, Math.min(1f, left / total));
    }
    public void tick() { tickCount++; cooldowns.values().removeIf(c -> c[1] <= tickCount); }
    /**
     * Unlike Minecraft, no onCooldownStarted hook runs here, so nothing tells a client of the
     * cooldown.
     */
    public void addCooldown(Item item, int ticks) { cooldowns.put(item, new int[]{tickCount, tickCount + ticks}); }
    public void removeCooldown(Item item) { cooldowns.remove(item); }
}
