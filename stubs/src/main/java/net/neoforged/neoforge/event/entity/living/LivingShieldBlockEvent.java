// Stand-in for NeoForge's LivingShieldBlockEvent: an event with the fields its handlers read; plain state.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.damagesource.DamageContainer;

public class LivingShieldBlockEvent extends LivingEvent implements ICancellableEvent {
    private final DamageContainer damageContainer;
    private float blockedDamage;
    private float shieldDamage;
    private boolean blocked;
    public LivingShieldBlockEvent(LivingEntity e, DamageContainer c, boolean blocked) { super(e); this.damageContainer = c; this.blocked = blocked; this.blockedDamage = c.getNewDamage(); this.shieldDamage = c.getNewDamage(); }
    public float getBlockedDamage() { return blockedDamage; }
    public void setBlockedDamage(float blockedDamage) { this.blockedDamage = blockedDamage; }
    public float getShieldDamage() { return shieldDamage; }
    public void setShieldDamage(float shieldDamage) { this.shieldDamage = shieldDamage; }
    public boolean getBlocked() { return blocked; }
    public void setBlocked(boolean blocked) { this.blocked = blocked; }
    public DamageSource getDamageSource() { return damageContainer.getSource(); }
}
