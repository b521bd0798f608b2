package com.github.ixrotro.trnightmare.entity.humansoul;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul.BraverySoulSkill;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The homing fist of the Bravery soul, summoned by {@link BraverySoulSkill}.
 * It waits at a hold point beside its owner for a launch delay, then
 * accelerates toward its target until it reaches it (or runs out of flight
 * time) and lands the punch. Orange dust trails the flight.
 *
 * <p>Server-side and {@code noPhysics}: it moves straight at its target
 * without collision or gravity, and is removed on contact. It is never saved.</p>
 */
public class BraveryFistEntity extends Entity {

    /** Speed added per tick of flight, in blocks/tick. */
    private static final double ACCELERATION = 0.15D;
    /** Top flight speed, in blocks/tick. */
    private static final double MAX_SPEED = 4.0D;
    /** Ticks a fist may fly before it lands the punch regardless of distance. */
    private static final int MAX_FLIGHT_TICKS = 100;

    private static final DustParticleOptions ORANGE_DUST =
            new DustParticleOptions(new Vector3f(1.0F, 0.5F, 0.0F), 1.1F);

    private @Nullable LivingEntity owner;
    private @Nullable LivingEntity target;
    /** Where the fist waits, relative to the owner (right/up/forward). */
    private Vec3 holdOffset = Vec3.ZERO;
    /** Ticks the fist waits at its hold point before it starts flying. */
    private int launchDelay;
    /** Current flight speed, in blocks/tick. */
    private double speed;

    public BraveryFistEntity(EntityType<? extends BraveryFistEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.noCulling = true;
    }

    /**
     * Summons a fist into the world. It waits {@code launchDelay} ticks at
     * {@code holdOffset} from the owner, then flies at the target and lands
     * the punch on contact.
     */
    public static void summon(LivingEntity owner, LivingEntity target,
                              Vec3 holdOffset, int launchDelay, double speed) {
        BraveryFistEntity fist = new BraveryFistEntity(NightmareEntityTypes.BRAVERY_FIST.get(), owner.level());
        fist.owner = owner;
        fist.target = target;
        fist.holdOffset = holdOffset;
        fist.launchDelay = launchDelay;
        fist.speed = speed;
        Vec3 pos = fist.holdPosition(owner);
        fist.setPos(pos.x, pos.y, pos.z);
        owner.level().addFreshEntity(fist);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        if (!(this.level() instanceof ServerLevel level)) return;

        LivingEntity tgt = this.target;
        // A dead target, a removed target, or one in another dimension makes the fist vanish
        // without a punch.
        if (tgt == null || !tgt.isAlive() || tgt.level() != level) {
            discard();
            return;
        }

        if (this.tickCount < this.launchDelay) {
            // Waiting: follow the owner's hold point without flying yet.
            if (this.owner != null && this.owner.isAlive() && this.owner.level() == level) {
                Vec3 hold = holdPosition(this.owner);
                setPos(hold.x, hold.y, hold.z);
            }
            // Keep pointing at the target while waiting.
            face(tgt.getBoundingBox().getCenter().subtract(this.position()));
            return;
        }
        // This fires only on the first tick of flight, so the sweep sound plays once per fist.
        if (this.tickCount == this.launchDelay) {
            level.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.6F, 1.6F + this.random.nextFloat() * 0.3F);
        }

        Vec3 toTarget = tgt.getBoundingBox().getCenter().subtract(this.position());
        double dist = toTarget.length();
        // The reach includes this tick's speed, so a fist that would pass the target's center on
        // its next step lands now. For example, speed 1.0 against a target 0.6 wide gives 1.0 +
        // 0.3 + 0.3 = 1.6 blocks.
        double contact = this.speed + tgt.getBbWidth() * 0.5D + 0.3D;
        // Flight ticks count from launchDelay. Once past MAX_FLIGHT_TICKS, the punch lands
        // wherever the fist is, even far from the target.
        if (dist <= contact || this.tickCount - this.launchDelay > MAX_FLIGHT_TICKS) {
            BraverySoulSkill.landPunch(level, tgt, this.owner, this.position());
            discard();
            return;
        }

        // The step is exactly speed long. Here dist is larger than contact, which is larger than
        // speed, so dist is never zero and the step never passes the target's center.
        Vec3 step = toTarget.scale(this.speed / dist);
        setPos(getX() + step.x, getY() + step.y, getZ() + step.z);
        face(step);
        // The new speed only takes effect from the next tick. Starting at 1.0, it reaches the 4.0
        // cap after 20 ticks.
        this.speed = Math.min(MAX_SPEED, this.speed + ACCELERATION);
        level.sendParticles(ORANGE_DUST, getX(), getY(), getZ(), 2, 0.1D, 0.1D, 0.1D, 0.0D);
    }

    /** The owner-relative hold point: right*x + up*y + forward*z. */
    private Vec3 holdPosition(LivingEntity owner) {
        float yaw = owner.getYRot() * Mth.DEG_TO_RAD;
        Vec3 forward = new Vec3(-Mth.sin(yaw), 0.0D, Mth.cos(yaw));
        // This is forward turned a quarter turn in the horizontal plane. At yaw 0, forward is (0,
        // 0, 1) and right is (-1, 0, 0).
        Vec3 right = new Vec3(-forward.z, 0.0D, forward.x);
        return owner.position()
                .add(right.scale(this.holdOffset.x))
                .add(0.0D, this.holdOffset.y, 0.0D)
                .add(forward.scale(this.holdOffset.z));
    }

    /** Points the fist's facing along a direction. */
    private void face(Vec3 d) {
        // A near-zero direction gives no usable angle, so the fist keeps its last facing.
        if (d.lengthSqr() < 1.0E-6D) return;
        setYRot((float) (Mth.atan2(-d.x, d.z) * Mth.RAD_TO_DEG));
        setXRot((float) (-Mth.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)) * Mth.RAD_TO_DEG));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    /**
     * Owner and target live only in memory, so a saved fist could not be restored.
     */
    @Override
    public boolean shouldBeSaved() {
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
}
