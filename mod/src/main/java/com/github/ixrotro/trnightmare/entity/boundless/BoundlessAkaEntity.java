/*
 * Orb that runs in one of three states: charging follows the owner's gaze each tick, stationary
 * stays where it was placed, and fired advances by its stored velocity each tick. All behaviour
 * after super.tick runs server-side only. Each tick the orb first tries to fuse with a touching Ao
 * of the same owner, and only a fired orb then checks for enemies, solid blocks or the flight
 * limit. The exploded flag makes fusion and explosion mutually exclusive and keeps the blast to a
 * single run.
 */
package com.github.ixrotro.trnightmare.entity.boundless;

import com.github.ixrotro.trnightmare.ability.skill.unique.BoundlessSkill;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The small orb — either charged in front of the owner or placed <b>stationary</b> further
 * ahead. Once fired it flies along the look direction and explodes on touching an enemy or
 * a solid block, or after {@link #MAX_FLIGHT} ticks. Its size grows with charge, adding to
 * the blast.
 */
public class BoundlessAkaEntity extends LimitlessOrbEntity {

    public static final int STATE_CHARGING = 0;
    public static final int STATE_FIRED = 1;
    public static final int STATE_STATIONARY = 2;

    private static final int MAX_FLIGHT = 60;

    private int state = STATE_CHARGING;
    private int flight;
    private boolean exploded;

    public BoundlessAkaEntity(EntityType<? extends BoundlessAkaEntity> type, Level level) {
        super(type, level);
    }

    /**
     * A stationary orb starts larger (1.1) and 4 blocks ahead, while a charging orb starts at 0.35
     * and 1.8 blocks ahead.
     */
    public BoundlessAkaEntity(Level level, LivingEntity owner, boolean stationary) {
        this(NightmareEntityTypes.BOUNDLESS_AKA.get(), level);
        setOwner(owner);
        this.state = stationary ? STATE_STATIONARY : STATE_CHARGING;
        this.setSize(stationary ? 1.1F : 0.35F);
        Vec3 look = owner.getLookAngle().normalize();
        placeAt(owner.getEyePosition().add(look.scale(stationary ? 4.0 : 1.8)));
        setDirection(look);
    }

    @Override public int technique() { return LimitlessHelper.TECH_AKA; }
    public boolean isStationary() { return state == STATE_STATIONARY; }

    public void updateCharge(float power) {
        setPower(power);
        // Size tracks power linearly: power 0 gives 0.55 and power 1 gives 1.45.
        this.setSize(0.55F + 0.9F * power);
    }

    /** Release: launch along the owner's look direction. */
    public void fire(LivingEntity owner) {
        Vec3 look = owner.getLookAngle().normalize();
        // Speed is 2 blocks per tick, which tick applies by hand through placeAt.
        setDeltaMovement(look.scale(2.0));
        setDirection(look);
        state = STATE_FIRED;
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.FIREWORK_ROCKET_LAUNCH,
                SoundSource.PLAYERS, 1.4F, 0.5F);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) return;
        LivingEntity owner = ownerLiving();
        // A dead or missing owner, or one in another level, removes the orb silently, with no
        // blast.
        if (owner == null || !owner.isAlive() || owner.level() != level()) {
            this.discard();
            return;
        }
        if (state == STATE_CHARGING) {
            // The hold distance grows with size so a bigger orb stays clear of the owner: size
            // 1.45 gives 1.8 + 0.725 = 2.525 blocks.
            placeAt(owner.getEyePosition().add(owner.getLookAngle().normalize().scale(1.8 + getSize() * 0.5)));
            setDirection(owner.getLookAngle());
        } else if (state == STATE_FIRED) {
            placeAt(position().add(getDeltaMovement()));
        }
        // an Ao of the same owner touching this orb fuses with it into Murasaki
        if (tryParadox(owner)) return;

        if (state == STATE_FIRED) {
            flight++;
            // The hit box is a cube of half-width size + 0.8, e.g. 2.25 for a 1.45 orb.
            float r = getSize() + 0.8F;
            AABB box = new AABB(position(), position()).inflate(r);
            boolean hit = !level().getEntitiesOfClass(LivingEntity.class, box,
                    t -> LimitlessHelper.isEnemy(owner, t)).isEmpty();
            // also solid-block contact
            BlockPos bp = BlockPos.containing(position());
            // Only the single block containing the orb's centre is tested for a collision shape.
            boolean blocked = !level().getBlockState(bp).getCollisionShape(level(), bp).isEmpty();
            // Because the check is flight > 60, the orb explodes on its 61st fired tick at the
            // latest.
            if (hit || blocked || flight > MAX_FLIGHT) explode(owner);
        }
    }

    /** If an Ao is close enough, the two fuse into Murasaki — only if
     *  {@link BoundlessSkill#tryFormMurasaki} allows it. */
    private boolean tryParadox(LivingEntity owner) {
        for (BoundlessAoEntity ao : level().getEntitiesOfClass(BoundlessAoEntity.class,
                getBoundingBox().inflate(12.0), a -> a.isAlive() && a.getOwner() == owner && a.getSize() > 0.5F)) {
            // The touch distance scales with both sizes: an Ao of 2 and an Aka of 1 fuse within
            // 3.3 blocks.
            double touch = (ao.getSize() + getSize()) * 0.9 + 0.6;
            if (ao.position().distanceTo(position()) <= touch) {
                // A refusal returns at once, so no other Ao is tried this tick.
                if (!BoundlessSkill.tryFormMurasaki(owner)) return false; // not allowed -> orb carries on
                Vec3 at = ao.position().add(position()).scale(0.5);
                float power = Math.max(ao.getPower(), getPower());
                BoundlessMurasakiEntity m = new BoundlessMurasakiEntity(level(), owner, at,
                        owner.getLookAngle(), power);
                level().addFreshEntity(m);
                ao.discard();
                // Setting exploded here keeps explode from running on this orb later.
                exploded = true; // swallow both, no aka boom
                discard();
                return true;
            }
        }
        return false;
    }

    public void explode(LivingEntity owner) {
        // The guard makes the blast happen at most once and only on a server level.
        if (exploded || !(level() instanceof ServerLevel sl)) return;
        exploded = true;
        float power = getPower();
        // blast radius grows with charge and orb size
        double r = 3.0 + 3.0 * power + getSize();
        // Damage ranges from 25% of akaMaxDamage at zero power up to the full value at power 1.
        float dmg = (float)(LimitlessHelper.cfg().akaMaxDamage * (0.25F + 0.75F * power));
        Vec3 c = position();
        List<LivingEntity> hit = sl.getEntitiesOfClass(LivingEntity.class, new AABB(c, c).inflate(r),
                t -> LimitlessHelper.isEnemy(owner, t));
        for (LivingEntity t : hit) {
            Vec3 d = t.getBoundingBox().getCenter().subtract(c);
            double dist = d.length();
            // The box query returns a cube, so targets in its corners beyond the sphere are
            // skipped.
            if (dist > r) continue;
            // Falloff is linear: full damage at the centre and half damage at the edge.
            float scaled = dmg * (float)(1.0 - dist / r * 0.5);
            LimitlessHelper.hurtLimitless(owner, t, scaled, false);
            // A target sitting at the centre is pushed along the orb's own velocity instead of a
            // near-zero offset.
            Vec3 dir = (dist < 1.0E-3 ? getDeltaMovement() : d).normalize();
            double kb = 2.6 + 2.0 * power;
            Vec3 kv = dir.scale(kb);
            // Upward push is at least 0.6, and hurtMarked makes the new velocity sync to clients.
            t.setDeltaMovement(kv.x, Math.max(0.6, kv.y + 0.6), kv.z);
            t.hurtMarked = true;
        }
        LimitlessHelper.griefSphere(sl, owner, c, r * 0.7, 1500);
        LimitlessVfxEntity.spawn(sl, 1, c, Vec3.ZERO,
                (float) r * 0.9F, 1, 16);
        sl.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 2.0F, 0.7F);
        this.discard();
    }
}
