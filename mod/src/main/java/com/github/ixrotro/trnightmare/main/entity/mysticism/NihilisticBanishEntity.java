/*
 * Keeps a banish model attached to one living target. Each tick it resolves the target from the
 * cached reference or else from the synced id, and picks a horizontal facing. It eases its
 * position to a point 14 units back from the target along that facing and eases its yaw the same
 * way. Unless the target's race is a DaemonLordRace, it pins the target, refreshes a
 * movement-interference effect, deals spiritual damage every 20 ticks and then one burst hit.
 * Setters supply the owner, damage sources, amounts and lifespan, and the entity discards itself
 * once tickCount reaches lifespan.
 */
package com.github.ixrotro.trnightmare.main.entity.mysticism;

import com.github.ixrotro.trnightmare.entity.mysticism.AbstractMysticismGeoEntity;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.race.demon.DaemonLordRace;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

/**
 * Anchored model entity for the nihilistic banish skill.
 * It follows the primary target every tick so the banish visual stays attached even as they move.
 */
public class NihilisticBanishEntity extends AbstractMysticismGeoEntity {
    /** Distance the model is placed back from the target's center along the facing direction. */
    private static final double MODEL_FORWARD_OFFSET = 14.0D;
    /** Low pass position blend to remove large one-tick model tracking jumps. */
    private static final double POSITION_SMOOTHING = 0.35D;
    /** Low pass rotation blend to prevent sudden facing flips. */
    private static final float ROTATION_SMOOTHING = 0.35F;

    /**
     * Synced so clients can find the target, since the cached field is not synced; -1 means no
     * target.
     */
    private static final EntityDataAccessor<Integer> TARGET_ID = SynchedEntityData.defineId(NihilisticBanishEntity.class, EntityDataSerializers.INT);

    private LivingEntity target;
    private LivingEntity owner;
    private ManasSkillInstance skill;
    private DamageSource dotDamageSource;
    private DamageSource burstDamageSource;
    /**
     * Defaults are a 160-tick lifespan, 300 per damage-over-time hit and 800 for the burst; the
     * counters below advance only on ticks where the target can be affected.
     */
    private int lifespan = 160;
    private int interferenceTicks = 0;
    private int dotTicks = 0;
    private boolean burstDone = false;
    private float dotDamageAmount = 300.0F;
    private float burstDamageAmount = 800.0F;

    public NihilisticBanishEntity(EntityType<? extends NihilisticBanishEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setSilent(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(TARGET_ID, -1);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "main", 0, state -> {
            state.setAnimation(RawAnimation.begin().thenPlay("nihilisticbanish"));
            return PlayState.CONTINUE;
        }));
    }

    public void setTarget(@Nullable LivingEntity target) {
        this.target = target;
        // Stores the runtime entity id for clients, or -1 to clear it.
        this.entityData.set(TARGET_ID, target != null ? target.getId() : -1);
    }

    @Nullable
    private LivingEntity resolveTarget() {
        // The cache is trusted only while its target is alive; otherwise the id is looked up
        // again, which also fills the cache on the client.
        if (this.target != null && this.target.isAlive()) {
            return this.target;
        }

        int id = this.entityData.get(TARGET_ID);
        if (id <= -1) {
            return null;
        }

        Entity e = this.level().getEntity(id);
        if (e instanceof LivingEntity living) {
            this.target = living;
            return living;
        }

        return null;
    }

    public void setOwner(@Nullable LivingEntity owner) {
        this.owner = owner;
    }

    public void setSkill(@Nullable ManasSkillInstance skill) {
        this.skill = skill;
    }

    public void setDotDamageSource(@Nullable DamageSource source) {
        this.dotDamageSource = source;
    }

    public void setBurstDamageSource(@Nullable DamageSource source) {
        this.burstDamageSource = source;
    }

    public void setLife(int ticks) {
        this.lifespan = ticks;
    }

    /**
     * Negative amounts are clamped to 0.
     */
    public void setDamageAmounts(float dotDamageAmount, float burstDamageAmount) {
        this.dotDamageAmount = Math.max(0.0F, dotDamageAmount);
        this.burstDamageAmount = Math.max(0.0F, burstDamageAmount);
    }

    public LivingEntity getTarget() {
        return this.target;
    }

    /**
     * A target with no race data, or with any race other than DaemonLordRace, is affected.
     */
    private boolean canAffect(LivingEntity target) {
        return RaceAPI.getRaceFrom(target)
                .getRace()
                .map(race -> !(race.getRace() instanceof DaemonLordRace))
                .orElse(true);
    }

    /**
     * Tries the horizontal owner-to-target line first, then the target's horizontal look, then +Z.
     * Each candidate is rejected at a squared length of 1e-4 or less, such as when the owner
     * stands directly above the target.
     */
    private Vec3 resolveFacingDirection(LivingEntity target) {
        if (this.owner != null && this.owner.isAlive()) {
            Vec3 ownerToTarget = new Vec3(target.getX() - this.owner.getX(), 0.0D, target.getZ() - this.owner.getZ());
            if (ownerToTarget.lengthSqr() > 1.0E-4D) {
                return ownerToTarget.normalize();
            }
        }

        Vec3 look = target.getLookAngle();
        Vec3 horizontalLook = new Vec3(look.x, 0.0D, look.z);
        if (horizontalLook.lengthSqr() > 1.0E-4D) {
            return horizontalLook.normalize();
        }
        return new Vec3(0.0D, 0.0D, 1.0D);
    }

    @Override
    public void tick() {
        super.tick();

        LivingEntity t = this.resolveTarget();
        // With no live target nothing happens, but the entity still expires on its lifespan.
        if (t == null || !t.isAlive()) {
            if (this.tickCount >= this.lifespan) {
                this.discard();
            }
            return;
        }

        boolean canAffectTarget = this.canAffect(t);

        Vec3 anchor = t.getBoundingBox().getCenter();
        Vec3 facing = this.resolveFacingDirection(t);
        // The model's base sits half its own height below the target's center, which centers the
        // model vertically on the target.
        double anchoredY = anchor.y - this.getBbHeight() * 0.5D;
        // Subtracting the facing places the model 14 units toward the owner's side; desiredPos.y
        // is ignored in favor of anchoredY.
        Vec3 desiredPos = anchor.subtract(facing.scale(MODEL_FORWARD_OFFSET));

        // First frame snaps to avoid spawning in the wrong place; afterward we smooth movement.
        if (this.tickCount <= 1) {
            this.setPos(desiredPos.x, anchoredY, desiredPos.z);
        } else {
            // Each tick covers 35% of the remaining gap, so a gap of 10 becomes 6.5 and then about
            // 4.2.
            double nextX = Mth.lerp(POSITION_SMOOTHING, this.getX(), desiredPos.x);
            double nextY = Mth.lerp(POSITION_SMOOTHING, this.getY(), anchoredY);
            double nextZ = Mth.lerp(POSITION_SMOOTHING, this.getZ(), desiredPos.z);
            this.setPos(nextX, nextY, nextZ);
        }

        // atan2(z, x) minus 90: facing +Z gives 0 and facing +X gives -90.
        float targetYaw = (float) (Math.toDegrees(Math.atan2(facing.z, facing.x)) - 90.0D);
        // wrapDegrees takes the short way round, so going from 170 to -170 is a 20-degree turn, of
        // which 7 degrees are applied this tick.
        float smoothedYaw = this.getYRot() + Mth.wrapDegrees(targetYaw - this.getYRot()) * ROTATION_SMOOTHING;
        this.setYRot(smoothedYaw);
        // Setting the previous rotation too removes interpolation from the old angle on this tick.
        this.yRotO = smoothedYaw;
        this.setXRot(0.0F);
        this.xRotO = 0.0F;

        // Dismounts every target, even one of the exempt race.
        if (t.isPassenger()) t.stopRiding();

        if (canAffectTarget) {
            t.setDeltaMovement(Vec3.ZERO);
            t.fallDistance = 0.0F;
            // Refreshed for at most 160 affected ticks, each time for 25 ticks at amplifier 9 with
            // particles and icon hidden.
            if (this.interferenceTicks < 160) {
                t.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE),
                        25, 9, false, false, false));
                this.interferenceTicks++;
            }
        }

        this.setDeltaMovement(Vec3.ZERO);

        // dotTicks runs from 0 to 139, so hits land at 0, 20 and so on up to 120, seven hits or
        // 2100 damage at the default amount; the burst fires once on the next affected tick after
        // that.
        if (canAffectTarget && this.dotTicks < 140) {
            if (this.dotTicks % 20 == 0) {
                TensuraDamageHelper.directSpiritualHurt(t, this.owner,
                        this.dotDamageSource != null ? this.dotDamageSource : this.damageSources().generic(), this.dotDamageAmount);
            }
            this.dotTicks++;
        } else if (canAffectTarget && !this.burstDone) {
            t.hurt(this.burstDamageSource != null ? this.burstDamageSource : this.damageSources().generic(), this.burstDamageAmount);
            this.burstDone = true;
        }

        // Checked after this tick's effects, so the last tick still applies them.
        if (this.tickCount >= this.lifespan) {
            this.discard();
        }
    }
}
