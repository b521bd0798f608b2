// Stand-in for NeoForge's CriticalHitEvent: an event with the fields its handlers read; plain state.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class CriticalHitEvent extends PlayerEvent {
    private final Entity target;
    private float damageMultiplier;
    private boolean criticalHit;
    public CriticalHitEvent(Player player, Entity target, float multiplier, boolean critical) { super(player); this.target = target; this.damageMultiplier = multiplier; this.criticalHit = critical; }
    public Entity getTarget() { return target; }
    public float getDamageMultiplier() { return damageMultiplier; }
    public void setDamageMultiplier(float damageMultiplier) { this.damageMultiplier = damageMultiplier; }
    public boolean isCriticalHit() { return criticalHit; }
    public void setCriticalHit(boolean criticalHit) { this.criticalHit = criticalHit; }
}
