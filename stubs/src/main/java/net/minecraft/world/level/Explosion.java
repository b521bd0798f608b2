// Stand-in for Minecraft's Explosion: the members this mod calls and the blast Level.explode sets off.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public class Explosion {
    private final Level level; private final Entity source; private final double x, y, z; private final float radius; private final boolean fire;
    private final BlockInteraction blockInteraction; private final DamageSource damageSource; private final ExplosionDamageCalculator damageCalculator;
    private final List<BlockPos> toBlow = new ArrayList<>();
    public Explosion(Level level, Entity source, DamageSource damageSource, ExplosionDamageCalculator calc, double x, double y, double z, float radius, boolean fire, BlockInteraction interaction) {
        this.level = level; this.source = source; this.damageCalculator = calc == null ? new ExplosionDamageCalculator() : calc;
        this.x = x; this.y = y; this.z = z; this.radius = radius; this.fire = fire; this.blockInteraction = interaction;
        this.damageSource = damageSource != null ? damageSource : level.damageSources().explosion(source, getIndirectSourceEntity());
    }
    /**
     * The blast: the entities within twice the radius and, when it destroys, the breakable blocks within the radius go to
     * NeoForge's Detonate; the entities left are hurt and pushed away from the centre, less with distance, the blocks left removed.
     */
    public void explode() {
        Vec3 c = center(); double reach = radius * 2.0;
        if (blockInteraction == BlockInteraction.DESTROY || blockInteraction == BlockInteraction.DESTROY_WITH_DECAY) {
            int r = (int) Math.ceil(radius);
            for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(x - r, y - r, z - r), BlockPos.containing(x + r, y + r, z + r))) {
                // A plain sphere, each breakable block taken whatever its blast resistance;
                // Minecraft traces rays that weaken through resistant blocks.
                if (Vec3.atCenterOf(p).distanceTo(c) > radius) continue;
                BlockState s = level.getBlockState(p);
                if (!s.isAir() && s.getDestroySpeed(level, p) >= 0 && damageCalculator.shouldBlockExplode(this, level, p, s, radius)) toBlow.add(p.immutable());
            }
        }
        List<Entity> entities = level.getEntities(source, new AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach), e -> e.position().distanceTo(c) <= reach);
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, entities));
        for (Entity e : entities) {
            double dist = e.position().distanceTo(c) / reach;
            if (dist > 1 || e.isRemoved()) continue;
            double impact = 1 - dist;
            // No exposure factor: Minecraft scales the impact by how much of the entity the blast
            // reaches.
            if (damageCalculator.shouldDamageEntity(this, e)) e.hurt(damageSource, (float) ((impact * impact + impact) / 2 * 7 * reach + 1));
            Vec3 away = e.position().subtract(c);
            if (away.lengthSqr() > 1e-8) e.setDeltaMovement(e.getDeltaMovement().add(away.normalize().scale(impact)));
        }
        // No drops and no fire, even with fire set; Minecraft drops the blocks' loot and, with
        // fire, lights nearby air.
        for (BlockPos p : toBlow) level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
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
