/*
 * Moves a ball in a straight line and keeps a DarkestVoidBlackHoleEntity attached to it. It has
 * two phases. While charging, it stays in front of the owner, and outside callers move and resize
 * it with syncCharge. After fire, each server tick moves it by its velocity and shrinks the synced
 * size by one for every 10 blocks, down to 3. The same tick pins the hole to the ball, resets the
 * hole's age and resizes it. The hole is found by UUID and respawned whenever it is missing or
 * dead. Removing the ball discards its hole, and flight ends after 400 ticks.
 */
package com.github.ixrotro.trnightmare.main.entity.beam;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.entity.beam.BeelzebuthBlackHoleEntity;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareEntityTypes;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Ball that travels in a straight line, shrinking by 1 for every 10 blocks travelled.
 * Carries a traveling {@link DarkestVoidBlackHoleEntity} of the same size along with it.
 * Minimum darkness size is 3.
 */
public class DarkestVoidProjectileEntity extends Projectile {

    private static final EntityDataAccessor<Float> SIZE =
            SynchedEntityData.defineId(DarkestVoidProjectileEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Every setSize call clamps to this 3 to 8 range.
     */
    private static final float DARKNESS_MIN = 3.0f;
    private static final float DARKNESS_MAX = 8.0f;
    /** Life given to the traveling hole. */
    private static final int HELD_LIFE = DarkestVoidBlackHoleEntity.HELD_LIFE_TICKS;
    /** Travel speed in blocks per tick. */
    private static final double TRAVEL_SPEED = 0.55;

    /**
     * Added to the position each flight tick; it stays zero while charging.
     */
    private Vec3 velocity = Vec3.ZERO;
    private double distanceTraveled;

    /**
     * Owner reference used for charge placement and for creating the hole;
     * getOrCreateTravelingHole returns null once this owner is null or dead.
     */
    private LivingEntity owner;
    private ManasSkillInstance skillInstance;
    /** UUID of the black hole currently spawned by this projectile (if any). */
    private UUID travelingHoleId;

    /** While {@code true}: stays at owner, not traveling until fired. */
    private boolean charging;
    /** Ticks spent traveling, not counting time spent charging. */
    private int flightTicks;

    public DarkestVoidProjectileEntity(EntityType<? extends DarkestVoidProjectileEntity> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
    }

    /**
     * Starts in flight straight away; createCharging then switches the new instance to charging.
     */
    public DarkestVoidProjectileEntity(Level level, LivingEntity owner, ManasSkillInstance skillInstance, float size, Vec3 direction) {
        this(NeoNightmareEntityTypes.DARKEST_VOID_PROJECTILE.get(), level);
        this.owner = owner;
        this.skillInstance = skillInstance;
        this.setOwner(owner);
        this.setSize(size);
        this.charging = false;
        // The direction is normalized, so only its heading matters for speed.
        this.velocity = direction.normalize().scale(TRAVEL_SPEED);
        // Here the direction is scaled without normalizing, so a unit direction spawns the ball 2
        // blocks ahead of the eyes.
        this.setPos(owner.getEyePosition().add(direction.scale(2.0)));
    }

    /** Creates a charging projectile held in front of the owner (no travel yet). */
    public static DarkestVoidProjectileEntity createCharging(Level level, LivingEntity owner, ManasSkillInstance skillInstance, float size, Vec3 direction) {
        DarkestVoidProjectileEntity projectile = new DarkestVoidProjectileEntity(level, owner, skillInstance, size, direction);
        // Overrides the in-flight state the constructor set, so the ball stays put until fire is
        // called.
        projectile.charging = true;
        projectile.velocity = Vec3.ZERO;
        projectile.noPhysics = true;
        projectile.setPos(chargePosition(owner, size));
        return projectile;
    }

    private static Vec3 chargePosition(LivingEntity owner, float size) {
        Vec3 look = owner.getLookAngle();
        // Half the owner's width plus 0.35 × size keeps larger balls further out; a 0.6-wide owner
        // with size 8 gets 0.3 + 2.8 = 3.1 blocks.
        double forward = owner.getBbWidth() * 0.5 + size * 0.35;
        return owner.getEyePosition().add(look.scale(forward));
    }

    public boolean isCharging() {
        return this.charging;
    }

    /** Moves the charging ball and its hole in front of the owner and updates their size. */
    public void syncCharge(LivingEntity owner, float size) {
        this.owner = owner;
        this.setSize(size);
        this.setPos(chargePosition(owner, size));
        // tick does not touch the hole while charging, so during the charge the hole is created,
        // resized and moved only through this call.
        DarkestVoidBlackHoleEntity hole = this.getOrCreateTravelingHole();
        if (hole != null) {
            hole.setAge(0);
            hole.configureSize(size);
            hole.setPos(this.position());
        }
    }

    /** Releases the charged ball so it travels in {@code direction}. */
    public void fire(Vec3 direction) {
        this.charging = false;
        // From here flightTicks starts counting and the ball moves every server tick.
        this.noPhysics = true;
        this.setNoGravity(true);
        this.velocity = direction.normalize().scale(TRAVEL_SPEED);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(SIZE, DARKNESS_MIN);
    }

    public float getHoleSize() {
        return this.entityData.get(SIZE);
    }

    public void setSize(float size) {
        // Out-of-range sizes are clamped: 10 becomes 8 and 1 becomes 3.
        this.entityData.set(SIZE, Math.max(DARKNESS_MIN, Math.min(DARKNESS_MAX, size)));
    }

    @Override
    public void tick() {
        super.tick();
        // super.tick still runs on the client; movement, shrinking and hole handling happen only
        // on the server.
        if (this.level().isClientSide) {
            return;
        }

        if (this.charging) {
            // A charging ball never moves on its own; it is discarded once its owner is gone or
            // dead.
            if (this.owner == null || !this.owner.isAlive()) {
                this.discard();
            }
            return;
        }

        // The position is set directly along the velocity; this method makes no block or entity
        // collision test.
        this.setPos(this.position().add(this.velocity));
        this.distanceTraveled += this.velocity.length();

        // The loop applies every 10-block step that has built up, but stops at the minimum size
        // and keeps the leftover distance.
        while (this.distanceTraveled >= 10.0 && this.getHoleSize() > DARKNESS_MIN) {
            this.distanceTraveled -= 10.0;
            this.setSize(this.getHoleSize() - 1.0f);
        }

        DarkestVoidBlackHoleEntity hole = this.getOrCreateTravelingHole();
        if (hole != null) {
            hole.setAge(0);
            hole.configureSize(this.getHoleSize());
            hole.setPos(this.position());
        }

        // The counter is checked after the hole update, so the hole is still moved on the final
        // tick before the ball is discarded.
        if (++this.flightTicks > 400) {
            this.discard();
        }
    }

    /** Returns the traveling black hole, spawning it if it is missing. */
    private DarkestVoidBlackHoleEntity getOrCreateTravelingHole() {
        // Returns null on the client, or when the owner is missing or dead, so no hole is spawned
        // or updated after the owner dies.
        if (!(this.level() instanceof ServerLevel sl) || this.owner == null || !this.owner.isAlive()) {
            return null;
        }
        if (this.travelingHoleId != null) {
            // A stored UUID whose entity is gone or dead is cleared and a fresh hole is spawned
            // below.
            if (sl.getEntity(this.travelingHoleId) instanceof DarkestVoidBlackHoleEntity existing && existing.isAlive()) {
                return existing;
            }
            this.travelingHoleId = null;
        }
        DarkestVoidBlackHoleEntity hole = new DarkestVoidBlackHoleEntity(this.level(), this.owner, this.getHoleSize());
        hole.setOwner(this.owner);
        // Marking the hole thrown stops it discarding itself while its owner is absent.
        hole.setThrown(true);
        if (this.skillInstance != null) {
            hole.setSkill(this.skillInstance);
        }
        // Pull, damage and soul-scaling values come from the shared Beelzebuth black hole config,
        // so they match that skill's tuning.
        NightmareUltSkillConfig.Beelzebuth cfg = BeelzebuthBlackHoleEntity.CONFIG;
        hole.setPullStrength(cfg.darknessPullStrength);
        hole.setDamage(cfg.darknessDamage, cfg.darknessSpiritualDamage);
        hole.setSoulScaling(cfg.darknessMaxSoulDamage);
        hole.setBlockConsumptionEnabled(true);
        hole.setLife(HELD_LIFE);
        hole.setPos(this.position());
        sl.addFreshEntity(hole);
        // Remembering the UUID lets later ticks and remove find the same hole instead of spawning
        // another.
        this.travelingHoleId = hole.getUUID();
        return hole;
    }

    @Override
    public void remove(RemovalReason reason) {
        // When the projectile is discarded, discard the traveling hole as well.
        if (!this.level().isClientSide && this.travelingHoleId != null
                && this.level() instanceof ServerLevel sl
                && sl.getEntity(this.travelingHoleId) instanceof DarkestVoidBlackHoleEntity hole) {
            hole.discard();
        }
        super.remove(reason);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Without a saved Size the synced default of 3 stays in place.
        if (tag.contains("Size")) {
            this.setSize(tag.getFloat("Size"));
        }
        if (tag.hasUUID("Hole")) {
            this.travelingHoleId = tag.getUUID("Hole");
        }
        // An absent Charging key reads as false.
        this.charging = tag.getBoolean("Charging");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Only size, the hole's UUID and the charging flag are written; velocity, owner, skill and
        // travel counters are not.
        tag.putFloat("Size", this.getHoleSize());
        if (this.travelingHoleId != null) {
            tag.putUUID("Hole", this.travelingHoleId);
        }
        tag.putBoolean("Charging", this.charging);
    }
}
