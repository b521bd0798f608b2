/*
 * A square, thin wall that hovers in front of its owner, turned to the horizontal axis nearest the
 * owner's look. On every server tick it resolves the owner and rebuilds its box and position from
 * the config. It then discards any projectile touching the box and pushes living entities back to
 * the side they were on, damaging each through the owner at most once every 10 ticks. It lives
 * only while the owner is alive and until the keep-alive deadline, which callers extend with
 * keepAlive, and setWallOwner grants the first 10 ticks. Only the owner's UUID is saved.
 */
package com.github.ixrotro.trnightmare.entity.barrier;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class StasisAirWallEntity extends Entity {

    /**
     * Default settings, used when the registered config or its stasis section is absent.
     */
    private static final NightmareUniqueSkillConfig.Stasis FALLBACK = new NightmareUniqueSkillConfig.Stasis();

    private AABB wallBox = new AABB(0, 0, 0, 0, 0, 0);
    @Nullable private UUID ownerUuid;
    /**
     * Game time after which tick discards the wall; keepAlive only ever moves it later.
     */
    private long keepAliveUntilTick;

    /**
     * Facing axis, plane centre and half extents, written by rebuildBounds and read by repelLiving
     * to measure where entities sit relative to the wall.
     */
    private Vec3 normal = new Vec3(0, 0, 1);
    private Vec3 planeCenter = Vec3.ZERO;
    private double halfSize;
    private double halfThickness;

    /**
     * lastSide holds the side, +1 or -1 along the normal, that each nearby entity was on last
     * tick; lastHurt holds the game time of each entity's last wall damage.
     */
    private final Map<UUID, Integer> lastSide = new HashMap<>();
    private final Map<UUID, Long> lastHurt = new HashMap<>();

    public StasisAirWallEntity(EntityType<? extends StasisAirWallEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder pBuilder) {
    }

    private static NightmareUniqueSkillConfig.Stasis cfg() {
        NightmareUniqueSkillConfig root = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
        return (root == null || root.stasis == null) ? FALLBACK : root.stasis;
    }

    public void setWallOwner(@Nullable LivingEntity owner) {
        this.ownerUuid = owner != null ? owner.getUUID() : null;
        this.keepAlive(10L);
    }

    public void keepAlive(long ticks) {
        long now = this.level().getGameTime();
        // At least one tick is granted, so zero or negative values still push the deadline past
        // now, and a shorter request never cuts an existing deadline.
        long until = now + Math.max(1L, ticks);
        if (until > this.keepAliveUntilTick) {
            this.keepAliveUntilTick = until;
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide()) {
            return;
        }

        LivingEntity owner = resolveOwner();
        if (owner == null || !owner.isAlive()) {
            this.discard();
            return;
        }

        if (this.level().getGameTime() > this.keepAliveUntilTick) {
            this.discard();
            return;
        }

        // The bounds follow the owner's current position and facing every tick, and they are set
        // before projectiles and entities are scanned against them.
        rebuildBounds(owner);
        this.setBoundingBox(wallBox);

        destroyProjectiles();
        repelLiving();
    }

    @Nullable
    private LivingEntity resolveOwner() {
        if (this.ownerUuid == null) {
            return null;
        }
        if (this.level() instanceof ServerLevel sl) {
            Entity e = sl.getEntity(this.ownerUuid);
            return e instanceof LivingEntity living ? living : null;
        }
        return null;
    }

    private void rebuildBounds(LivingEntity owner) {
        var c = cfg();
        double half = c.airWallHalfSize;
        double dist = c.airWallCenterDistance;
        double thick = c.airWallThickness * 0.5;

        // Looking straight up or down gives zero x and z, so forward becomes the zero vector and
        // right falls back to the x axis below.
        Vec3 forward = snapCardinalHorizontal(owner.getLookAngle().normalize());
        Vec3 up = new Vec3(0, 1, 0);
        // A horizontal perpendicular to forward: forward (1,0,0) gives right (0,0,1).
        Vec3 right = new Vec3(-forward.z, 0, forward.x);
        if (right.lengthSqr() < 1.0e-6) {
            right = new Vec3(1, 0, 0);
        } else {
            right = right.normalize();
        }

        // The centre sits at the owner's mid-height, pushed out along forward by the configured
        // distance.
        Vec3 center = owner.position()
                .add(0, owner.getBbHeight() * 0.5, 0)
                .add(forward.scale(dist));

        double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
        // Bounds the eight corners of the slab, two faces of four corners each; with forward along
        // z, half 2 and thickness 1, the box spans 4 by 4 across and 1 deep.
        for (double t : new double[]{-thick, thick}) {
            Vec3 planeCenter = center.add(forward.scale(t));
            for (double sx : new double[]{-half, half}) {
                for (double sy : new double[]{-half, half}) {
                    Vec3 corner = planeCenter.add(right.scale(sx)).add(up.scale(sy));
                    if (corner.x < minX) { minX = corner.x; }
                    if (corner.y < minY) { minY = corner.y; }
                    if (corner.z < minZ) { minZ = corner.z; }
                    if (corner.x > maxX) { maxX = corner.x; }
                    if (corner.y > maxY) { maxY = corner.y; }
                    if (corner.z > maxZ) { maxZ = corner.z; }
                }
            }
        }

        // A turn changes what the stored sides mean, so they are dropped and learned again from
        // current positions.
        if (forward.distanceToSqr(this.normal) > 1.0e-6) {
            this.lastSide.clear();
        }
        this.normal = forward;
        this.planeCenter = center;
        this.halfSize = half;
        this.halfThickness = thick;
        this.wallBox = new AABB(minX, minY, minZ, maxX, maxY, maxZ);

        Vec3 boxCenter = this.wallBox.getCenter();
        this.setPos(boxCenter.x, boxCenter.y, boxCenter.z);
    }

    private static Vec3 snapCardinalHorizontal(Vec3 look) {
        double ax = Math.abs(look.x);
        double az = Math.abs(look.z);
        // Picks the larger horizontal component, with ties going to x: a look of (0.6, 0, -0.8)
        // snaps to (0, 0, -1).
        if (ax >= az) {
            return new Vec3(Math.signum(look.x), 0, 0);
        }
        return new Vec3(0, 0, Math.signum(look.z));
    }

    private void destroyProjectiles() {
        // The 0.05 margin also catches projectiles just touching the box; any projectile is
        // removed, whoever shot it.
        for (Projectile p : this.level().getEntitiesOfClass(Projectile.class, this.wallBox.inflate(0.05))) {
            if (!p.isAlive()) continue;
            p.discard();
        }
    }

    // Keeps living entities on the side of the wall they were last seen on.
    private void repelLiving() {
        LivingEntity owner = resolveOwner();
        Vec3 right = new Vec3(-this.normal.z, 0, this.normal.x);
        // Since the normal is a unit axis, the scan reaches 4.5 blocks beyond the wall along it
        // and 0.5 in the other directions.
        AABB scan = this.wallBox.inflate(
                Math.abs(this.normal.x) * 4.0 + 0.5,
                0.5,
                Math.abs(this.normal.z) * 4.0 + 0.5);
        long now = this.level().getGameTime();
        Map<UUID, Integer> seen = new HashMap<>();

        for (LivingEntity e : this.level().getEntitiesOfClass(LivingEntity.class, scan)) {
            if (!e.isAlive() || e.isSpectator() || (owner != null && e.is(owner))) continue;
            AABB box = e.getBoundingBox();
            Vec3 ec = box.getCenter();
            Vec3 rel = ec.subtract(this.planeCenter);

            double lateral = Math.abs(rel.dot(right));
            double halfWidth = e.getBbWidth() * 0.5;
            // Only entities that overlap the wall's square face, seen head-on along the normal,
            // are blocked; the others just have their side recorded.
            boolean inFace = lateral <= this.halfSize + halfWidth
                    && box.maxY >= this.planeCenter.y - this.halfSize
                    && box.minY <= this.planeCenter.y + this.halfSize;
            double along = rel.dot(this.normal);
            int side = along >= 0 ? 1 : -1;
            Integer previous = this.lastSide.get(e.getUUID());
            if (!inFace) {
                seen.put(e.getUUID(), side);
                continue;
            }

            // A newly seen entity keeps the side it is on now; a known one is held to its recorded
            // side even after passing through.
            int keep = previous != null ? previous : side;
            boolean overlapping = Math.abs(along) < this.halfThickness + halfWidth;
            boolean crossed = previous != null && previous != side;
            if (overlapping || crossed) {
                // Puts the entity's centre just clear of the slab on its kept side: half thickness
                // 0.5 and width 0.6 give 0.88, so an entity at along 0.2 with keep 1 moves 0.68
                // along the normal, with Y unchanged.
                double target = keep * (this.halfThickness + halfWidth + 0.08);
                Vec3 fix = this.normal.scale(target - along);
                e.teleportTo(e.getX() + fix.x, e.getY(), e.getZ() + fix.z);

                Vec3 m = e.getDeltaMovement();
                // into is the part of the velocity heading toward the wall; adding it back along
                // the normal cancels that part before a 0.12 outward push, and hurtMarked sends
                // the new motion to the client.
                double into = m.dot(this.normal) * -keep;
                if (into > 0) {
                    m = m.add(this.normal.scale(into * keep));
                }
                e.setDeltaMovement(m.add(this.normal.scale(0.12 * keep)));
                e.hurtMarked = true;

                Long hurtAt = this.lastHurt.get(e.getUUID());
                // Damage needs a resolved owner as its source and is limited to once every 10 game
                // ticks per entity.
                if (owner != null && (hurtAt == null || now - hurtAt >= 10)) {
                    this.lastHurt.put(e.getUUID(), now);
                    DamageSource src = TensuraDamageTypes.getEntityDamageSource(
                            this.level(), TensuraDamageTypes.GRAVITY_PRESS, owner);
                    e.hurt(src, 20f);
                }
            }

            seen.put(e.getUUID(), keep);
        }

        // Replacing the map forgets entities that left the scan area, so they start fresh when
        // they come back.
        this.lastSide.clear();
        this.lastSide.putAll(seen);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID("Owner")) {
            this.ownerUuid = tag.getUUID("Owner");
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (this.ownerUuid != null) {
            tag.putUUID("Owner", this.ownerUuid);
        }
    }
}
