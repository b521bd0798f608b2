// Stand-in for NeoForge's ProjectileImpactEvent: an event with the fields its handlers read; plain state.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.ICancellableEvent;

public class ProjectileImpactEvent extends EntityEvent implements ICancellableEvent {
    private final HitResult rayTraceResult;
    private final Projectile projectile;
    public ProjectileImpactEvent(Projectile projectile, HitResult ray) { super(projectile); this.projectile = projectile; this.rayTraceResult = ray; }
    public HitResult getRayTraceResult() { return rayTraceResult; }
    public Projectile getProjectile() { return projectile; }
}
