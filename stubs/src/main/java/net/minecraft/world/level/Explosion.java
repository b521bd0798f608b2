// Stand-in for Minecraft's Explosion: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level; private final Entity source; private final double x, y, z; private final float radius; private final boolean fire;
    private final BlockInteraction blockInteraction; private final DamageSource damageSource; private final ExplosionDamageCalculator damageCalculator;
    private final List<BlockPos> toBlow = new ArrayList<>();
    public Explosion(Level level, Entity source, DamageSource damageSource, ExplosionDamageCalculator calc, double x, double y, double z, float radius, boolean fire, BlockInteraction interaction) {
        this.level = level; this.source = source; this.damageSource = damageSource; this.damageCalculator = calc == null ? new ExplosionDamageCalculator() : calc;
        this.x = x; this.y = y; this.z = z; this.radius = radius; this.fire = fire; this.blockInteraction = interaction;
    }
    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean fire, BlockInteraction interaction) { this(level, source, null, null, x, y, z, radius, fire, interaction); }
    public Level level() { return level; }
    public float radius() { return radius; }
    public Vec3 center() { return new Vec3(x, y, z); }
    public Entity getDirectSourceEntity() { return source; }
    public LivingEntity getIndirectSourceEntity() { return source instanceof LivingEntity l ? l : null; }
    public DamageSource getDamageSource() { return damageSource; }
    public boolean isFire() { return fire; }
    public List<BlockPos> getToBlow() { return toBlow; }
    public enum BlockInteraction { KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK }
}
