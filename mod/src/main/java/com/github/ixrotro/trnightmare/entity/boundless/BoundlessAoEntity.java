package com.github.ixrotro.trnightmare.entity.boundless;

import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The big orb, in one of two forms:
 * <ul>
 *   <li><b>Thrown</b>: charges in front of the owner, then drifts forward along the look
 *       direction until its lifetime runs out and it collapses.</li>
 *   <li><b>Orbiting</b>: charges at its slot on a ring around the owner and keeps circling
 *       them after release until its lifetime runs out.</li>
 * </ul>
 * Once formed, the orb pulls enemies in range toward its centre and periodically deals
 * crushing gravity damage to those near its core, breaking blocks around it.
 */
public class BoundlessAoEntity extends LimitlessOrbEntity {

    public static final int STATE_CHARGING = 0;       // in front of owner, forming
    public static final int STATE_FIRED = 1;          // thrown forward
    public static final int STATE_ORBIT_CHARGING = 2; // forming, then becomes the ring orb
    public static final int STATE_ORBIT = 3;          // circling the owner

    private int state = STATE_CHARGING;
    private boolean formed;
    /**
     * Default size for orbs built by the type-only constructor.
     */
    private float baseSize = 1.6F;
    /**
     * Set only by release(). Charging orbs never count it down.
     */
    private int life;            // lifetime once released
    private double orbitAngle;

    public BoundlessAoEntity(EntityType<? extends BoundlessAoEntity> type, Level level) {
        super(type, level);
    }

    public BoundlessAoEntity(Level level, LivingEntity owner, float baseSize, boolean orbiter) {
        this(NightmareEntityTypes.BOUNDLESS_AO.get(), level);
        setOwner(owner);
        this.baseSize = baseSize;
        this.state = orbiter ? STATE_ORBIT_CHARGING : STATE_CHARGING;
        // The ring angle starts at yaw + 90°, converted to radians.
        this.orbitAngle = Math.toRadians(owner.getYRot() + 90);
        // 15% of base size, the same as updateCharge at formation 0 and power 0.
        this.setSize(baseSize * 0.15F);
        // first placed right where it will be (orbiters form at their ring slot)
        placeAt(anchor(owner));
    }

    @Override public int technique() { return LimitlessHelper.TECH_AO; }

    public boolean isOrbiting() { return state == STATE_ORBIT || state == STATE_ORBIT_CHARGING; }
    public boolean isCharging() { return state == STATE_CHARGING || state == STATE_ORBIT_CHARGING; }

    /** Size grows with formation and power; the pull starts once formation reaches 1. */
    public void updateCharge(float formation, float power) {
        // Recomputed on every call, so formation falling below 1 turns the pull off again.
        this.formed = formation >= 1.0F;
        setPower(power);
        float grow = 0.15F + 0.85F * Mth.clamp(formation, 0.0F, 1.0F);
        // Example: baseSize 1.6, formation 1, power 1 give 1.6 × 1 × 1.6 = 2.56.
        this.setSize(baseSize * grow * (1.0F + 0.6F * power));
    }

    /**
     * Release. An orbiting orb settles into its orbit; otherwise the orb is launched
     * along the look direction.
     */
    public void release(LivingEntity owner) {
        float power = getPower();
        // Lifetime runs from 60 ticks at power 0 to 200 at power 1.
        this.life = 60 + (int)(140F * power); // how long it lives before collapsing
        if (state == STATE_ORBIT_CHARGING) {
            // ring orb keeps circling the owner
            state = STATE_ORBIT;
            return;
        }
        Vec3 look = owner.getLookAngle().normalize();
        // Drift runs from 0.35 to 0.5 blocks per tick.
        setDeltaMovement(look.scale(0.35 + 0.15 * power)); // slow forward drift
        setDirection(look);
        state = STATE_FIRED;
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS, 1.2F, 1.6F);
    }

    /** Pull radius for the gravity field — grows with size and charge. */
    public float pullRadius() {
        // Example: size 2.56 at power 1 gives 5 + 5.12 + 9 = 19.12.
        return 5.0F + getSize() * 2.0F + 9.0F * getPower();
    }

    private Vec3 anchor(LivingEntity owner) {
        if (isOrbiting()) {
            // The ring lies in the horizontal plane at 3.5 + size from the owner, at 60% of their
            // height.
            double r = 3.5 + getSize();
            return owner.position().add(Math.cos(orbitAngle) * r, owner.getBbHeight() * 0.6,
                    Math.sin(orbitAngle) * r);
        }
        // Thrown orbs sit 2.4 + 0.6 × size ahead of the eye while charging.
        return owner.getEyePosition().add(owner.getLookAngle().scale(2.4 + getSize() * 0.6));
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) return;
        LivingEntity owner = ownerLiving();
        if (owner == null || !owner.isAlive() || owner.level() != level()) {
            this.discard();
            return;
        }

        switch (state) {
            case STATE_CHARGING -> placeAt(anchor(owner));
            case STATE_FIRED -> placeAt(position().add(getDeltaMovement()));
            case STATE_ORBIT_CHARGING, STATE_ORBIT -> {
                // 0.11 rad per tick makes a full circle in about 57 ticks.
                orbitAngle += 0.11;
                placeAt(anchor(owner));
            }
        }

        // the pull runs as soon as the orb has formed, charging or released
        if (formed) pullAndCrush(owner);

        // a released orb, thrown or orbiting, collapses when its lifetime runs out
        if (state == STATE_FIRED || state == STATE_ORBIT) {
            life--;
            if (life <= 0) collapse();
        }
    }

    /** Pulls enemies in reach toward the centre; every 10 ticks crushes those near the core
     *  and breaks blocks around it. */
    private void pullAndCrush(LivingEntity owner) {
        float radius = pullRadius();
        Vec3 center = center();
        AABB box = new AABB(center, center).inflate(radius);
        // Crush timing follows the entity's age, not its release.
        boolean crush = (tickCount % 10 == 0);
        // Crush damage runs from 15% of aoMaxDamage at power 0 to 100% at power 1.
        float crushDmg = (float)(LimitlessHelper.cfg().aoMaxDamage * (0.15F + 0.85F * getPower()));
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, box,
                t -> LimitlessHelper.isEnemy(owner, t))) {
            // The box query is a cube; this trims it to a sphere around the centre.
            if (e.distanceToSqr(center) > radius * radius) continue;
            LimitlessHelper.pull(owner, e, center, radius);
            // Only enemies whose box centre is within size + 1 of the core take crush damage. The
            // rest are just pulled.
            if (crush && e.getBoundingBox().getCenter().distanceTo(center) <= getSize() + 1.0) {
                LimitlessHelper.hurtGravity(owner, e, crushDmg);
            }
        }
        if (crush) {
            // the orb's mass itself crushes the ground around it
            LimitlessHelper.griefSphere(level(), owner, center, getSize() * 0.9F + getPower() * 1.5F, 400);
        }
        if (tickCount % 20 == 0) {
            level().playSound(null, center.x, center.y, center.z,
                    SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 1.5F, 0.6F);
        }
    }

    /**
     * Collapse the orb with a visual and a sound, but <b>without</b> dealing any damage.
     */
    public void collapse() {
        // Effects and sound happen only on the server; the discard happens either way.
        if (level() instanceof ServerLevel sl) {
            LimitlessVfxEntity.spawn(sl, 1, center(), Vec3.ZERO,
                    getSize() * 1.2F, 0, 12);
            sl.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_DEACTIVATE,
                    SoundSource.PLAYERS, 1.4F, 1.4F);
        }
        this.discard();
    }
}
