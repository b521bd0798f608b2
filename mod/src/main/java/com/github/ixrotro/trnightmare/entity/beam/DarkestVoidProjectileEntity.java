package com.github.ixrotro.trnightmare.entity.beam;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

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
 * The Darkest Void as a travelling projectile. It carries its own black hole — a
 * {@link DarkestVoidBlackHoleEntity} in <em>thrown mode</em> that is kept at this entity's position
 * and size, and discarded together with it.
 */
public class DarkestVoidProjectileEntity extends Projectile {

    /**
     * Synced so clients see the current size; it starts at DARKNESS_MIN until a size is set.
     */
    private static final EntityDataAccessor<Float> SIZE =
            SynchedEntityData.defineId(DarkestVoidProjectileEntity.class, EntityDataSerializers.FLOAT);

    /**
     * setSize clamps every size into [DARKNESS_MIN, DARKNESS_MAX], so a request of 20 stores 12
     * and 0.5 stores 1.
     */
    private static final float DARKNESS_MIN = 1.0F;
    private static final float DARKNESS_MAX = 12.0F;
    /** The hole stays effectively "alive" for the lifetime of the projectile. */
    private static final int HELD_LIFE = 72_000;
    private static final double TRAVEL_SPEED = 0.55;

    /** Per-tick movement while flying. */
    private Vec3 velocity = Vec3.ZERO;
    /**
     * The owner and skill instance are not written to NBT, so after a reload they are null until
     * syncCharge sets the owner again.
     */
    private LivingEntity owner;
    private ManasSkillInstance skillInstance;
    /**
     * The only link to the black hole. It is saved and looked up by UUID each time the hole is
     * needed.
     */
    private UUID travelingHoleId;

    /** In the charging phase the void is held in front of the owner — no flight, no movement. */
    private boolean charging;
    /** Ticks spent traveling, not counting time spent charging. */
    private int flightTicks;

    public DarkestVoidProjectileEntity(EntityType<? extends DarkestVoidProjectileEntity> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
    }

    public DarkestVoidProjectileEntity(Level level, LivingEntity owner, ManasSkillInstance skillInstance,
                                       float size, Vec3 direction) {
        this(NightmareEntityTypes.DARKEST_VOID_PROJECTILE.get(), level);
        this.owner = owner;
        this.skillInstance = skillInstance;
        this.setOwner(owner);
        this.setSize(size);
        this.charging = false;
        // Normalizing makes the speed 0.55 blocks per tick whatever the length of the direction.
        this.velocity = direction.normalize().scale(TRAVEL_SPEED);
        // Here the direction is not normalized, so the start is two blocks out only for a unit
        // vector.
        this.setPos(owner.getEyePosition().add(direction.scale(2.0)));
    }

    /**
     * A stationary charging void held in front of {@code owner}. Its traveling
     * {@link DarkestVoidBlackHoleEntity} is spawned lazily by {@link #syncCharge} and kept synced
     * with this entity while charging.
     */
    public static DarkestVoidProjectileEntity createCharging(Level level, LivingEntity owner,
                                                             ManasSkillInstance skillInstance,
                                                             float size, Vec3 direction) {
        DarkestVoidProjectileEntity projectile =
                new DarkestVoidProjectileEntity(level, owner, skillInstance, size, direction);
        projectile.charging = true;
        projectile.velocity = Vec3.ZERO;
        projectile.noPhysics = true; // hold it still so it does not collide the body of the caster
        projectile.setPos(chargePosition(owner, size));
        return projectile;
    }

    /**
     * The charging void's home: ahead of the owner's eyes along its look direction, pushed out by
     * half its width plus a share of the void's size so it sits outside the owner's body.
     */
    private static Vec3 chargePosition(LivingEntity owner, float size) {
        Vec3 look = owner.getLookAngle();
        // With an owner width of 0.6 and size 4, the void sits 0.3 + 1.4 = 1.7 blocks ahead of the
        // eyes.
        double forward = owner.getBbWidth() * 0.5 + size * 0.35;
        return owner.getEyePosition().add(look.scale(forward));
    }

    public boolean isCharging() {
        return charging;
    }

    /**
     * Charge update: set the void's size, keep it held in front of the owner, and keep its traveling
     * black hole at the new size and position.
     */
    public void syncCharge(LivingEntity owner, float size) {
        this.owner = owner;
        this.setSize(size);
        this.setPos(chargePosition(owner, size));
        // Null on the client, or when the owner is unset or dead. The resize is then skipped for
        // this update.
        DarkestVoidBlackHoleEntity hole = getOrCreateTravelingHole();
        if (hole != null) {
            // Reset its age and resize it to the current charge.
            hole.setAge(0);
            hole.configureSize(size);
            hole.setPos(this.position());
        }
    }

    /**
     * Adopt an existing black hole. Thrown mode is switched on so it moves with this projectile;
     * {@link #getOrCreateTravelingHole()} reuses it rather than spawning a fresh one.
     */
    public void adoptHole(DarkestVoidBlackHoleEntity hole) {
        // Thrown mode and HELD_LIFE make the adopted hole behave like one spawned by
        // getOrCreateTravelingHole.
        hole.setThrown(true);
        hole.setLife(HELD_LIFE);
        this.travelingHoleId = hole.getUUID();
        this.setPos(hole.position());
    }

    /** Release the charging void toward {@code direction}: it starts flying. */
    public void fire(Vec3 direction) {
        this.charging = false;
        this.noPhysics = true;
        this.setNoGravity(true);
        this.velocity = direction.normalize().scale(TRAVEL_SPEED);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(SIZE, DARKNESS_MIN);
    }

    /** Hole size. Drives the size the traveling hole is configured at. */
    public float getHoleSize() {
        return this.entityData.get(SIZE);
    }

    public void setSize(float size) {
        this.entityData.set(SIZE, Math.max(DARKNESS_MIN, Math.min(DARKNESS_MAX, size)));
    }

    @Override
    public void tick() {
        super.tick();
        // Movement and the hole are server-side only. Clients just see the synced position and
        // size.
        if (this.level().isClientSide) return;

        if (this.charging) {
            // Held in place: no flight. The traveling hole is owned by syncCharge.
            if (this.owner == null || !this.owner.isAlive()) this.discard();
            return;
        }

        // Direct position stepping, with no gravity and no drag.
        this.setPos(this.position().add(this.velocity));

        // Keep the traveling black hole riding with us at the current size, its age reset each tick.
        DarkestVoidBlackHoleEntity hole = getOrCreateTravelingHole();
        if (hole != null) {
            // The age is reset every tick, so the hole never ages out while the projectile flies.
            hole.setAge(0);
            hole.configureSize(this.getHoleSize());
            hole.setPos(this.position());
        }

        // Hard cap so a stray void can never fly forever.
        if (++this.flightTicks > 400) this.discard();
    }

    /** Spawn (once) and keep hold of the travelling black-hole entity. */
    private DarkestVoidBlackHoleEntity getOrCreateTravelingHole() {
        // Without a living owner no hole is found or spawned.
        if (!(this.level() instanceof ServerLevel sl) || this.owner == null || !this.owner.isAlive()) return null;

        if (this.travelingHoleId != null) {
            // A missing or dead hole makes the id be forgotten, and a fresh hole is spawned in its
            // place.
            if (sl.getEntity(this.travelingHoleId) instanceof DarkestVoidBlackHoleEntity existing && existing.isAlive()) {
                return existing;
            }
            this.travelingHoleId = null;
        }
        DarkestVoidBlackHoleEntity hole = new DarkestVoidBlackHoleEntity(this.level(), this.owner, this.getHoleSize());
        hole.setOwner(this.owner);
        hole.setThrown(true); // this projectile holds the flight
        if (this.skillInstance != null) hole.setSkill(this.skillInstance);
        // Shared with Beelzebuth's black hole — one config source for the hole's power
        NightmareUltSkillConfig.Beelzebuth cfg = BeelzebuthBlackHoleEntity.CONFIG;
        hole.setPullStrength(cfg.darknessPullStrength);
        hole.setDamage(cfg.darknessDamage, cfg.darknessSpiritualDamage);
        hole.setSoulScaling(cfg.darknessMaxSoulDamage);
        hole.setBlockConsumptionEnabled(true);
        // HELD_LIFE keeps the hole alive until this projectile removes it.
        hole.setLife(HELD_LIFE);
        hole.setPos(this.position());
        sl.addFreshEntity(hole);
        this.travelingHoleId = hole.getUUID();
        return hole;
    }

    @Override
    public void remove(RemovalReason reason) {
        // The hole goes with this projectile on every removal.
        if (!this.level().isClientSide && this.travelingHoleId != null
                && this.level() instanceof ServerLevel sl
                && sl.getEntity(this.travelingHoleId) instanceof DarkestVoidBlackHoleEntity hole) {
            hole.discard();
        }
        super.remove(reason);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A tag without Size keeps the default of DARKNESS_MIN, and a missing Charging reads as
        // false.
        if (tag.contains("Size")) this.setSize(tag.getFloat("Size"));
        if (tag.hasUUID("Hole")) this.travelingHoleId = tag.getUUID("Hole");
        this.charging = tag.getBoolean("Charging");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Size", this.getHoleSize());
        if (this.travelingHoleId != null) tag.putUUID("Hole", this.travelingHoleId);
        tag.putBoolean("Charging", this.charging);
    }

}
