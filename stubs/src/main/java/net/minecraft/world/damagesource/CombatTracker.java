// Stand-in for Minecraft's CombatTracker: the damage an entity took recently.
package net.minecraft.world.damagesource;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public class CombatTracker {
    private final List<CombatEntry> entries = new ArrayList<>();
    private final LivingEntity mob;
    public CombatTracker(LivingEntity mob) { this.mob = mob; }
    /**
     * Keeps the newest 64 with no timeout, whereas Minecraft clears entries when combat ends.
     */
    public void recordDamage(DamageSource source, float damage) { entries.add(new CombatEntry(source, damage, mob.tickCount)); if (entries.size() > 64) entries.remove(0); }
    public List<CombatEntry> getEntries() { return entries; }
    public record CombatEntry(DamageSource source, float damage, int time) {}
}
