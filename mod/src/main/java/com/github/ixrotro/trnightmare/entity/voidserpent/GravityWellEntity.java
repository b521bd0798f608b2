package com.github.ixrotro.trnightmare.entity.voidserpent;

import com.github.ixrotro.trnightmare.registry.entity.VoidSerpentRegistration;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <b>Sub-move: Gravity Well</b>: a rift that opens, pulls living targets toward its core
 * and pulses damage for a few seconds, then snaps shut in a single implosion.
 *
 * <p>The well pulls by writing velocity toward the core each tick. After the implosion it
 * lingers briefly and then removes itself; it is never saved.
 */
public class GravityWellEntity extends Entity {

    /** Ticks the opening takes before the well starts pulling. */
    public static final int FORM_TICKS = 10;
    /** Ticks after the snap before the entity is removed. */
    public static final int AFTER_TICKS = 24;

    /** Core height above the entity's feet; the pull target. */
    public static final double CORE_HEIGHT = 1.2;

    private static final EntityDataAccessor<Integer> BORN = SynchedEntityData.defineId(GravityWellEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> LIFE = SynchedEntityData.defineId(GravityWellEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.defineId(GravityWellEntity.class,
            EntityDataSerializers.FLOAT);

    @Nullable
    private UUID owner;
    @Nullable
    private DamageSource source;
    private float pulseDamage = 10.0F;
    private float implodeDamage = 60.0F;
    private double pull = 0.12;
    private boolean imploded;

    public GravityWellEntity(EntityType<? extends GravityWellEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Opens a well at {@code at}; it pulls for {@code life} ticks and implodes at the end. */
    public static GravityWellEntity open(ServerLevel level, Vec3 at, @Nullable LivingEntity owner,
                                         @Nullable DamageSource source, float radius, int life,
                                         float pulseDamage, float implodeDamage, double pull) {
        GravityWellEntity well = new GravityWellEntity(VoidSerpentRegistration.GRAVITY_WELL.get(), level);
        well.moveTo(at.x, at.y, at.z, 0.0F, 0.0F);
        well.entityData.set(BORN, (int) level.getGameTime());
        // A life of at least 20 ticks leaves at least 10 ticks of pull after forming. Radius is at
        // least 1.
        well.entityData.set(LIFE, Math.max(20, life));
        well.entityData.set(RADIUS, Math.max(1.0F, radius));
        well.owner = owner == null ? null : owner.getUUID();
        well.source = source;
        well.pulseDamage = pulseDamage;
        well.implodeDamage = implodeDamage;
        well.pull = pull;
        level.addFreshEntity(well);
        // Low alarm swell as the well opens.
        level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 2.0F, 0.4F);
        return well;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(BORN, -1);
        builder.define(LIFE, 80);
        builder.define(RADIUS, 8.0F);
    }

    /**
     * Ticks since opening, counted in game time. Before BORN is set it is -1, and tickCount is
     * used instead.
     */
    public float age(float partial) {
        int born = this.entityData.get(BORN);
        return born < 0 ? this.tickCount + partial : this.level().getGameTime() - born + partial;
    }

    public int life() {
        return this.entityData.get(LIFE);
    }

    public float radius() {
        return this.entityData.get(RADIUS);
    }

    public Vec3 core() {
        return this.position().add(0.0, CORE_HEIGHT, 0.0);
    }

    @Nullable
    private LivingEntity owner(ServerLevel level) {
        return this.owner != null && level.getEntity(this.owner) instanceof LivingEntity living && living.isAlive() ? living
                : null;
    }

    /** Pulse damage source: the one given at opening, else gravity damage from the owner or the well itself. */
    private DamageSource source(ServerLevel level, @Nullable LivingEntity owner) {
        if (this.source != null) {
            return this.source;
        }
        return TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.GRAVITY_ELEMENTAL,
                owner != null ? owner : this);
    }

    @Override
    public void tick() {
        super.tick();
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        float age = age(0.0F);
        int life = life();
        // Lifecycle by age: forming before FORM_TICKS, pulling until life, one implosion at life,
        // then idle until life + AFTER_TICKS. For example, life 80 pulls on ticks 10–79, implodes
        // at 80 and is removed at 104.
        if (age >= life + AFTER_TICKS) {
            this.discard();
            return;
        }
        if (this.imploded || age < FORM_TICKS) {
            return;
        }
        LivingEntity owner = owner(level);
        Vec3 core = core();
        double radius = radius();

        if (age >= life) {
            // The implosion: full damage near the core, half toward the rim.
            this.imploded = true;
            DamageSource hit = TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.GRAVITY_EXPLODE,
                    owner != null ? owner : this);
            for (LivingEntity victim : VoidTargets.around(level, owner, this, core, radius)) {
                // Targets inside half the radius take the full implosion damage, the rest half.
                // With radius 8 and 60 damage, targets within 4 blocks take 60 and the others 30.
                double d = victim.getBoundingBox().getCenter().distanceTo(core);
                victim.invulnerableTime = 0; // the burst must register after the pulses
                victim.hurt(hit, (float) (this.implodeDamage * (d < radius * 0.5 ? 1.0 : 0.5)));
                // Throw survivors hard away from the core.
                Vec3 out = victim.getBoundingBox().getCenter().subtract(core);
                // A target sitting on the core has no outward direction, so it is thrown straight
                // up.
                Vec3 push = out.lengthSqr() < 1.0E-4 ? new Vec3(0.0, 1.0, 0.0) : out.normalize();
                victim.setDeltaMovement(push.scale(1.2).add(0.0, 0.4, 0.0));
                victim.hurtMarked = true;
            }
            level.playSound(null, core.x, core.y, core.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE,
                    2.5F, 0.6F);
            level.playSound(null, core.x, core.y, core.z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 2.5F, 0.4F);
            return;
        }

        // Steady pull + periodic pulse while bound; the pull grows over the well's life.
        float k = (age - FORM_TICKS) / Math.max(1.0F, life - FORM_TICKS);
        double strength = this.pull * (0.6 + 0.8 * k);
        // Pulses land at ages 10, 20, 30 and so on, counted from FORM_TICKS.
        boolean pulse = (((int) age) - FORM_TICKS) % 10 == 0;
        DamageSource dot = pulse ? source(level, owner) : null;
        for (LivingEntity victim : VoidTargets.around(level, owner, this, core, radius)) {
            Vec3 in = core.subtract(victim.getBoundingBox().getCenter());
            double d = in.length();
            if (d > 0.001) {
                // Pull added each tick has length strength × min(d,3) × d / max(1,d): strength ×
                // d² inside 1 block, strength × d out to 3 blocks, then capped at 3 × strength.
                // Old velocity is first damped by 0.85, so targets settle on the core instead of
                // orbiting it.
                victim.setDeltaMovement(victim.getDeltaMovement().scale(0.85)
                        .add(in.scale(strength / Math.max(1.0, d) * Math.min(d, 3.0))));
                // Clears fall distance so being lifted by the pull never causes fall damage.
                victim.fallDistance = 0.0F;
                victim.hurtMarked = true;
            }
            if (dot != null) {
                // Clears hurt cooldown so every pulse lands, even right after another hit.
                victim.invulnerableTime = 0;
                victim.hurt(dot, this.pulseDamage);
            }
        }
        // Keyed to tickCount, not age.
        if (this.tickCount % 20 == 0) {
            // Ambient hum that rises in pitch as the well matures.
            level.playSound(null, core.x, core.y, core.z, SoundEvents.PORTAL_AMBIENT, SoundSource.HOSTILE,
                    1.4F, 0.4F + 0.6F * k);
        }
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean hurt(@NotNull DamageSource source, float amount) {
        return false;
    }

    /**
     * Never saved, so nothing is read or written below.
     */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(@NotNull CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(@NotNull CompoundTag tag) {
    }
}
