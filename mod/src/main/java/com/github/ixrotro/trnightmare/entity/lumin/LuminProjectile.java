/*
 * Base flight loop for light-element projectiles. arm sets the owner, damage, position, velocity,
 * facing and lifetime. On the server, each tick first checks lifetime, then traces blocks along
 * the tick's motion, then looks for an enemy up to the block hit or the motion's end. It hands the
 * outcome to the strike, impact or expire hook and then discards itself. Clients only move it in a
 * straight line.
 */
package com.github.ixrotro.trnightmare.entity.lumin;

import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;
import com.github.ixrotro.trnightmare.ability.magic.light.AbstractLuminMagic;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.TensuraProjectile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Shared flight loop for Lumin projectiles. Collision is swept along each tick's motion so small bolts never tunnel. */
public abstract class LuminProjectile extends TensuraProjectile {

    @Nullable private LivingEntity caster;
    @Nullable private ManasSkillInstance instance;
    @Nullable private AbstractLuminMagic magic;
    private int castMode;
    private int life;
    /**
     * Lifetime in ticks; the 20 applies only until arm recomputes it from range and speed.
     */
    private int maxLife = 20;
    /**
     * Holds the owner seen last tick, so that a change of owner can be detected.
     */
    @Nullable private Entity lastOwner;

    protected LuminProjectile(EntityType<? extends LuminProjectile> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
        this.setElement(Element.LIGHT);
    }

    /**
     * Must run before the entity is added to the level, because tick reads the owner and velocity
     * it sets.
     */
    protected void arm(LivingEntity caster, ManasSkillInstance instance, AbstractLuminMagic magic,
                       int castMode, float damage, Vec3 origin, Vec3 direction, double speed, double range) {
        this.caster = caster;
        this.instance = instance;
        this.magic = magic;
        this.castMode = castMode;
        this.lastOwner = caster;
        this.setOwner(caster);
        this.setMode(castMode);
        this.setDamage(damage);
        this.setPos(origin.x, origin.y, origin.z);
        // Speed is floored at 0.05 so a zero speed still gives motion and a usable direction.
        Vec3 velocity = direction.normalize().scale(Math.max(0.05, speed));
        this.setDeltaMovement(velocity);
        // For example, range 24 at speed 1.5 gives ceil(16) = 16 ticks, while range 0.5 at speed
        // 0.01 becomes 1 / 0.05 = 20 ticks.
        this.maxLife = Math.max(1, Mth.ceil(Math.max(1.0, range) / Math.max(0.05, speed)));
        double horizontal = velocity.horizontalDistance();
        // Converts radians to degrees; yaw comes from atan2(x, z), and pitch from the vertical
        // part against the horizontal length.
        this.setYRot((float)(Mth.atan2(velocity.x, velocity.z) * 57.2957763671875));
        this.setXRot((float)(Mth.atan2(velocity.y, horizontal) * 57.2957763671875));
        // Copying into the previous-rotation fields stops the first rendered frame from turning in
        // from zero.
        this.yRotO = this.getYRot();
        this.xRotO = this.getXRot();
    }

    protected abstract double hitRadius();

    protected abstract void strike(ServerLevel level, LivingEntity caster, LivingEntity target, Vec3 hit, Vec3 direction);

    protected abstract void impact(ServerLevel level, LivingEntity caster, Vec3 hit, Vec3 direction);

    protected abstract void expire(ServerLevel level, LivingEntity caster, Vec3 position, Vec3 direction);

    /**
     * The magic's own damage source is used only for the arming caster with both instance and
     * magic set. Any other shooter gets a plain light-elemental source with this entity as the
     * direct cause.
     */
    protected DamageSource lightSource(LivingEntity shooter) {
        if (shooter == caster && instance != null && magic != null) {
            return magic.lightSource(instance, shooter, castMode);
        }
        return shooter.damageSources().source(TensuraDamageTypes.LIGHT_ELEMENTAL, this, shooter);
    }

    @Override public boolean shouldBeSaved() { return false; }
    @Override public boolean hurt(DamageSource source, float amount) { return false; }

    @Override
    public void tick() {
        this.baseTick();
        Vec3 from = this.position();
        Vec3 velocity = this.getDeltaMovement();
        // The client does no collision and just advances by velocity; hits are decided on the
        // server.
        if (this.level().isClientSide()) {
            this.setPos(from.x + velocity.x, from.y + velocity.y, from.z + velocity.z);
            return;
        }
        if (!(this.level() instanceof ServerLevel level)) return;
        Entity owner = this.getOwner();
        // A missing, non-living or removed owner ends the projectile silently, without calling
        // expire.
        if (!(owner instanceof LivingEntity living) || owner.isRemoved()) {
            this.discard();
            return;
        }
        // A new owner restarts the lifetime, so it gets the full range from where it is.
        if (owner != this.lastOwner) {
            this.lastOwner = owner;
            this.life = 0;
        }

        // A near-zero velocity falls back to +Z, so the hooks always get a unit direction.
        Vec3 direction = velocity.lengthSqr() < 1.0E-8 ? new Vec3(0.0, 0.0, 1.0) : velocity.normalize();
        // The counter rises before the check: with maxLife 16, ticks 1 to 16 move and tick 17
        // expires at the current position.
        if (++this.life > this.maxLife) {
            this.expire(level, living, from, direction);
            this.discard();
            return;
        }

        Vec3 to = from.add(velocity);
        BlockHitResult blockHit = level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        boolean blocked = blockHit.getType() != HitResult.Type.MISS;
        // Capping the sweep at the block hit means enemies behind a wall are not found.
        Vec3 limit = blocked ? blockHit.getLocation() : to;

        // An enemy in the swept segment takes priority over a block hit in the same tick.
        LivingEntity target = firstEnemy(level, living, from, limit);
        if (target != null) {
            // Uses the entry point on the real box; when none exists, because the path starts
            // inside or only grazes the inflated box, it uses the box centre.
            Vec3 hit = target.getBoundingBox().clip(from, limit).orElse(target.getBoundingBox().getCenter());
            this.strike(level, living, target, hit, direction);
            this.discard();
            return;
        }
        if (blocked) {
            // Backs off 0.1 against the flight direction so the impact point sits in front of the
            // surface.
            this.impact(level, living, limit.subtract(direction.scale(0.1)), direction);
            this.discard();
            return;
        }
        this.setPos(to.x, to.y, to.z);
    }

    @Nullable private LivingEntity firstEnemy(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 to) {
        double radius = this.hitRadius();
        // The broad query is padded by an extra block beyond the hit radius; the exact test below
        // filters it down.
        AABB sweep = new AABB(from, to).inflate(radius + 1.0);
        LivingEntity nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, sweep,
                candidate -> ExplosionBlasts.enemy(caster, candidate))) {
            AABB body = candidate.getBoundingBox().inflate(radius);
            // A candidate counts only if its inflated box contains the start or is crossed by the
            // segment.
            if (!body.contains(from) && body.clip(from, to).isEmpty()) continue;
            // Picks the enemy whose box centre is closest to the start, not the first one entered
            // along the path.
            double distance = candidate.getBoundingBox().getCenter().distanceToSqr(from);
            if (distance < nearestDistance) {
                nearest = candidate;
                nearestDistance = distance;
            }
        }
        return nearest;
    }
}
