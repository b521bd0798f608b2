/*
 * Fires a fanned volley of homing ice projectiles from a caster's eyes and steers each one toward
 * a foe on the server. launch computes each eagle's spawn point and starting direction, picks
 * targets with the static prey, and writes each target's id into the synced TARGET field. On every
 * server tick, the instance prey keeps or reacquires a target, and tick bends the heading toward
 * it. tick then sweeps the step for the closest foe and block, and either strikes, bursts or moves
 * on. Clients only extrapolate from the synced motion, and strike and burst both set done and
 * discard the entity.
 */
package com.github.ixrotro.trnightmare.entity.maker;

import com.github.ixrotro.trnightmare.ability.magic.maker.IceMolding;
import com.github.ixrotro.trnightmare.ability.magic.maker.MakeElement;
import com.github.ixrotro.trnightmare.ability.magic.maker.MakerMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareMakerMagicConfig;
import com.github.ixrotro.trnightmare.registry.entity.IceMoldingRegistration;

import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Homing ice eagle that bursts on its first strike, on hitting a block, or when its lifetime ends. */
public class IceEagleEntity extends Projectile {
    /**
     * Entity id of the current target, defined as -1 (none) in defineSynchedData and re-set by the
     * instance prey.
     */
    private static final EntityDataAccessor<Integer> TARGET = SynchedEntityData.defineId(IceEagleEntity.class,
            EntityDataSerializers.INT);
    /**
     * World up, crossed with the look vector in launch to get the caster's right-hand direction.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    @Nullable
    private DamageSource source;
    private float damage;
    private int lifetime = 100;
    /**
     * Defaults that launch overwrites from config: speed is blocks per tick at full ramp, turn is
     * the share of heading moved toward prey per tick, seek is the target search radius.
     */
    private double speed = 0.9D, turn = 0.22D, seek = 24D;
    /**
     * Set by strike and burst so a discarded eagle does nothing further in tick.
     */
    private boolean done;

    public IceEagleEntity(EntityType<? extends IceEagleEntity> type, Level level) {
        super(type, level);
        // Movement is done by hand in tick with setPos, so physics and gravity are switched off.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public static void launch(ServerLevel level, LivingEntity caster, DamageSource source,
            float power, NightmareMakerMagicConfig.IceMoldingEagles cfg) {
        // A config of zero or less still launches one eagle.
        int n = Math.max(1, cfg.eagles);
        List<LivingEntity> foes = prey(level, caster, Math.max(1D, cfg.seekRange), n);

        Vec3 look = caster.getLookAngle().normalize();
        Vec3 right = look.cross(UP);
        // Looking straight up or down makes the cross product near zero, so +x is used instead of
        // normalizing a zero vector.
        right = right.lengthSqr() < 1.0e-4D ? new Vec3(1, 0, 0) : right.normalize();
        Vec3 originBase = caster.getEyePosition();

        for (int i = 0; i < n; i++) {
            // Centres the fan on the look line: n=3 gives sides -1, 0, 1 and n=4 gives -1.5, -0.5,
            // 0.5, 1.5.
            double side = i - (n - 1) * 0.5D;
            // Outer eagles start nearer, wider and higher: side 1 sits 0.78 forward, 0.6 right and
            // 0.11 below the eyes.
            Vec3 start = originBase
                    .add(look.scale(0.9D - Math.abs(side) * 0.12D))
                    .add(right.scale(side * 0.6D))
                    .add(0, -0.25D + Math.abs(side) * 0.14D, 0);
            // Only the direction matters, since tick replaces the magnitude with the ramped speed
            // on its first server tick.
            Vec3 dir = look.scale(0.32D).add(right.scale(side * 0.09D)).add(0, 0.10D + Math.abs(side) * 0.03D, 0);

            IceEagleEntity eagle = new IceEagleEntity(IceMoldingRegistration.ICE_EAGLE.get(), level);
            eagle.setOwner(caster);
            eagle.source = source;
            eagle.damage = power;
            eagle.lifetime = Math.max(10, cfg.lifetimeTicks);
            eagle.speed = Math.max(0.1D, cfg.speed);
            eagle.turn = Mth.clamp(cfg.turnRate, 0D, 1D);
            eagle.seek = Math.max(1D, cfg.seekRange);
            eagle.setPos(start.x, start.y, start.z);
            eagle.setDeltaMovement(dir);
            eagle.face(dir);
            if (!foes.isEmpty()) {
                // Targets are dealt round-robin: five eagles and two foes give foes 0, 1, 0, 1, 0.
                eagle.entityData.set(TARGET, foes.get(i % foes.size()).getId());
            }
            level.addFreshEntity(eagle);
        }

        level.playSound(null, originBase.x, originBase.y, originBase.z,
                MakeElement.ICE.formSound(), SoundSource.PLAYERS, 1.0F, 1.4F);
        level.playSound(null, originBase.x, originBase.y, originBase.z,
                SoundEvents.PHANTOM_FLAP, SoundSource.PLAYERS, 1.0F, 1.5F);
    }

    private static List<LivingEntity> prey(ServerLevel level, LivingEntity caster, double r, int n) {
        List<LivingEntity> out = new ArrayList<>();
        // An entity the caster is looking at, if it is a foe, becomes the only target, so every
        // eagle goes for it.
        LivingEntity gazed = ObjectSelectionHelper.getTargetingEntity(
                LivingEntity.class, caster, r, 1.5D, true, true, true);
        if (gazed != null && IceMolding.foe(caster, caster, gazed)) {
            out.add(gazed);
            return out;
        }
        // Otherwise the owner's focus comes first, then the nearest hostile or caster-targeting
        // mobs in sight, up to n in total; focus is filtered out of the scan to avoid a duplicate.
        LivingEntity focus = IceMolding.ownerFocus(caster, caster, r);
        if (focus != null) out.add(focus);
        Vec3 at = caster.position();
        level.getEntitiesOfClass(LivingEntity.class, caster.getBoundingBox().inflate(r),
                        e -> IceMolding.foe(caster, caster, e)
                                && e != focus
                                && (e instanceof Enemy || (e instanceof Mob m && m.getTarget() == caster))
                                && caster.hasLineOfSight(e))
                .stream()
                .sorted(Comparator.comparingDouble(e -> e.distanceToSqr(at)))
                .limit(Math.max(0, n - out.size()))
                .forEach(out::add);
        return out;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(TARGET, -1);
    }

    /**
     * A near-zero vector has no direction, so the previous rotation is kept.
     */
    private void face(Vec3 v) {
        if (v.lengthSqr() < 1.0e-6D) return;
        double h = Math.sqrt(v.x * v.x + v.z * v.z);
        // Yaw comes from atan2 of -x and z, pitch from y against the horizontal length.
        this.setYRot((float) (Mth.atan2(-v.x, v.z) * 57.2957763671875D));
        this.setXRot((float) (-Mth.atan2(v.y, h) * 57.2957763671875D));
    }

    @Nullable
    private LivingEntity owner() {
        return this.getOwner() instanceof LivingEntity living ? living : null;
    }

    @Nullable
    private LivingEntity prey(ServerLevel level, @Nullable LivingEntity owner) {
        // A tracked target is kept while it is still a foe within twice seek, since seek*seek*4 is
        // (2*seek) squared; with seek 24 that is 48 blocks.
        Entity tracked = level.getEntity(this.entityData.get(TARGET));
        if (tracked instanceof LivingEntity living && IceMolding.foe(owner, this, living)
                && living.distanceToSqr(this) <= seek * seek * 4D) {
            return living;
        }
        // A new search runs only every fifth tick; on other ticks the eagle gets no prey and sways
        // instead, while TARGET is left unchanged.
        if (this.tickCount % 5 != 0) {
            return null;
        }
        // Reacquisition radius is capped at 12 blocks even when seek is larger.
        LivingEntity next = IceMolding.nearestFoe(level, owner, this, this.position(),
                Math.min(seek, 12D));
        this.entityData.set(TARGET, next == null ? -1 : next.getId());
        return next;
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 at = this.position();
        Vec3 velocity = this.getDeltaMovement();
        // Clients move by the synced motion and return early; all hit logic stays on the server.
        if (this.level().isClientSide()) {
            this.setPos(at.add(velocity));
            this.face(velocity);
            return;
        }
        if (this.done || !(this.level() instanceof ServerLevel level)) return;
        LivingEntity owner = this.owner();
        // Bursts in place if the owner is gone, dead or in another level, if no damage source was
        // set, or once lifetime ticks have passed.
        if (owner == null || !owner.isAlive() || owner.level() != level
                || this.source == null || this.tickCount > this.lifetime) {
            this.burst(level, at);
            return;
        }

        LivingEntity prey = this.prey(level, owner);
        // Speed ramps from 40%: at tick 4 the factor is 0.68, at tick 8 it is 0.96, and from tick
        // 9 it is capped at 1.
        double eagleSpeed = this.speed * Math.min(1D, 0.4D + this.tickCount * 0.07D);
        Vec3 want = velocity.lengthSqr() < 1.0e-6D ? owner.getLookAngle().normalize() : velocity.normalize();
        // No homing for the first two ticks, and before tick 8 the turn is scaled by 0.55, so turn
        // 0.22 becomes 0.121.
        if (prey != null && this.tickCount > 2) {
            Vec3 seekVec = prey.getBoundingBox().getCenter().subtract(at);
            if (seekVec.lengthSqr() > 1.0e-6D) {
                double turnRate = this.turn * (this.tickCount < 8 ? 0.55D : 1D);
                want = want.scale(1D - turnRate).add(seekVec.normalize().scale(turnRate)).normalize();
            }
        } else {
            // Adding the entity id puts each eagle's bob out of phase with the others.
            double sway = Math.sin(this.tickCount * 0.25D + this.getId()) * 0.02D;
            want = want.add(0, sway, 0).normalize();
        }

        velocity = want.scale(eagleSpeed);
        Vec3 ahead = at.add(velocity);
        LivingEntity hit = null;
        double nearest = Double.MAX_VALUE;
        // Scans foes near this step's segment and keeps the one whose box, grown by 0.35, the
        // segment enters first; a box already holding the eagle counts as distance 0.
        for (LivingEntity foe : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, ahead).inflate(1D),
                e -> IceMolding.foe(owner, this, e))) {
            AABB box = foe.getBoundingBox().inflate(0.35D);
            double pierce;
            if (box.contains(at)) {
                pierce = 0;
            } else {
                Optional<Vec3> clip = box.clip(at, ahead);
                if (clip.isEmpty()) continue;
                pierce = clip.get().distanceToSqr(at);
            }
            if (pierce < nearest) {
                nearest = pierce;
                hit = foe;
            }
        }
        BlockHitResult block = level.clip(new ClipContext(at, ahead, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        double wall = block.getType() == HitResult.Type.MISS ? Double.MAX_VALUE
                : block.getLocation().distanceToSqr(at);
        // Distances are squared on both sides, and a tie goes to the foe, so a strike happens when
        // the foe is reached no later than the wall.
        if (hit != null && nearest <= wall) {
            this.strike(level, owner, hit);
            return;
        }
        // Block hits are ignored for the first three ticks so eagles spawned against a wall are
        // not lost at once; with noPhysics they pass through.
        if (block.getType() != HitResult.Type.MISS && this.tickCount > 3) {
            this.burst(level, block.getLocation());
            return;
        }

        this.setDeltaMovement(velocity);
        this.setPos(ahead);
        this.face(velocity);
        // A quiet flap plays every 12 ticks while flying.
        if (this.tickCount % 12 == 0) {
            level.playSound(null, ahead.x, ahead.y, ahead.z, SoundEvents.PHANTOM_FLAP,
                    SoundSource.PLAYERS, 0.35F, 1.7F);
        }
    }

    /**
     * Damages only when a source exists, applies the ice secondary effect, plays impact at the
     * target's centre and shatters at the eagle's own position; seeds mix id and tick.
     */
    private void strike(ServerLevel level, LivingEntity owner, LivingEntity hit) {
        this.done = true;
        Vec3 at = hit.getBoundingBox().getCenter();
        if (this.source != null) MakerMagic.hurt(hit, this.source, this.damage);
        MakerMagic.secondary(MakeElement.ICE, owner, hit);
        MakerMagic.impact(level, MakeElement.ICE, at, 0.8F, this.getId() * 31L + this.tickCount);
        IceMolding.shatter(level, this.position(), 0, 0.6F, this.getYRot(), this.getXRot(),
                this.getId() * 17L + this.tickCount);
        this.discard();
    }

    /**
     * Ends the eagle with a smaller shatter and no damage, used for expiry, lost owner and block
     * hits.
     */
    private void burst(ServerLevel level, Vec3 at) {
        this.done = true;
        IceMolding.shatter(level, at, 0, 0.5F, this.getYRot(), this.getXRot(),
                this.getId() * 13L + this.tickCount);
        this.discard();
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
