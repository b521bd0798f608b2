package com.github.ixrotro.trnightmare.entity.asriel;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.asriel.AsrielArsenal;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.asriel.AsrielDamage;
import com.github.ixrotro.trnightmare.registry.NightmareSounds;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A portal opened {@value DISTANCE_FROM_CASTER} blocks ahead of the caster, with its mouth at
 * the caster's eye height. While open it pulls targets toward its mouth at up to
 * {@value PULL_SPEED} blocks per tick, and a hail of {@link GonerDiamondEntity diamonds}
 * flies into the mouth.
 */
public class HyperGonerEntity extends Entity {
    public static final int EMERGE_TICKS = 20;   // fades in, mouth still shut
    public static final int OPEN_END_TICKS = 35; // mouth fully open, pull and volley on
    public static final int CLOSE_START_TICKS = 175; // the mouth starts closing and the pull ends
    public static final int CLOSE_TICKS = 15;    // how long the mouth takes to close
    public static final int LIFETIME_TICKS = 200;

    public static final float SCALE = 1.5F;
    public static final float SIZE = 21.0F;
    public static final float MOUTH_OFFSET = 0.3125F; // the mouth's distance below the origin, as a fraction of SIZE
    public static final double DISTANCE_FROM_CASTER = 24.0;

    public static final double PULL_RADIUS = 60.0;
    public static final double PULL_SPEED = 0.55;
    public static final int DIAMONDS_PER_TICK = 3;
    private static final double DIAMOND_SPAWN_MIN = 24.0;
    private static final double DIAMOND_SPAWN_MAX = 48.0;
    private static final float SOUND_RANGE_VOLUME = 4.0F; // audible well past the portal's own radius

    /** Persistent-data key: game time until which a target counts as pulled — refreshed every tick while held. */
    public static final String TAG_PULLED_UNTIL = "AsrielGonerPulledUntil";
    private static final int PULL_MARK_TICKS = 5;

    private static final EntityDataAccessor<Integer> OWNER_ID = SynchedEntityData.defineId(HyperGonerEntity.class, EntityDataSerializers.INT);

    public HyperGonerEntity(EntityType<? extends HyperGonerEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true; // passes through blocks
        this.noCulling = true;
    }

    public static void summon(LivingEntity owner) {
        HyperGonerEntity goner = new HyperGonerEntity(NightmareEntityTypes.HYPER_GONER.get(), owner.level());
        goner.entityData.set(OWNER_ID, owner.getId());
        Vec3 look = owner.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0.0, look.z);
        flat = flat.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : flat.normalize();
        Vec3 pos = owner.getEyePosition().add(flat.scale(DISTANCE_FROM_CASTER)).add(0.0, SIZE * MOUTH_OFFSET, 0.0);
        goner.setPos(pos.x, pos.y, pos.z);
        owner.level().addFreshEntity(goner);
        owner.level().playSound(null, pos.x, pos.y, pos.z, NightmareSounds.ASRIEL_HYPER_GONER_SUMMON.get(), SoundSource.PLAYERS, SOUND_RANGE_VOLUME, 1.0F);
    }

    /** Whether {@code entity} is currently in a Hyper Goner's pull. */
    public static boolean isBeingPulled(Entity entity) {
        return entity.getPersistentData().getLong(TAG_PULLED_UNTIL) >= entity.level().getGameTime();
    }

    /** 0 = mouth shut, 1 = fully open — the render's mouth-opening curve. */
    public static float openness(float age) {
        if (age < EMERGE_TICKS) return 0.0F;
        if (age < OPEN_END_TICKS) return (age - EMERGE_TICKS) / (OPEN_END_TICKS - EMERGE_TICKS);
        if (age < CLOSE_START_TICKS) return 1.0F;
        return Mth.clamp(1.0F - (age - CLOSE_START_TICKS) / (float) CLOSE_TICKS, 0.0F, 1.0F);
    }

    /** 0 → 1 → 0 overall opacity: fades in while emerging, out over the last 10 ticks. */
    public static float presence(float age) {
        float in = Mth.clamp(age / EMERGE_TICKS, 0.0F, 1.0F);
        float out = Mth.clamp((LIFETIME_TICKS - age) / 10.0F, 0.0F, 1.0F);
        return Math.min(in * (2.0F - in), out);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(OWNER_ID, -1);
    }

    /** The swallow point: the mouth's center, {@code SIZE * MOUTH_OFFSET} blocks below the origin. */
    public Vec3 mouth() {
        return position().subtract(0.0, SIZE * MOUTH_OFFSET, 0.0);
    }

    @Nullable
    public LivingEntity getOwner() {
        Entity owner = this.level().getEntity(this.entityData.get(OWNER_ID));
        return owner instanceof LivingEntity living ? living : null;
    }

    @Override
    public void tick() {
        super.tick();
        if (!(this.level() instanceof ServerLevel level)) return;
        LivingEntity owner = getOwner();
        if (owner == null || !owner.isAlive()) { // the portal does not outlive its caster
            release();
            this.discard();
            return;
        }
        int age = this.tickCount;
        if (age == OPEN_END_TICKS) {
            Vec3 mouth = mouth();
            level.playSound(null, mouth.x, mouth.y, mouth.z, NightmareSounds.ASRIEL_HYPER_GONER_SUCK.get(), SoundSource.PLAYERS, SOUND_RANGE_VOLUME, 1.0F);
        }
        if (age >= OPEN_END_TICKS && age < CLOSE_START_TICKS) {
            pull(owner);
            spawnDiamonds(owner);
            Vec3 mouth = mouth();
            level.sendParticles(ParticleTypes.END_ROD, mouth.x, mouth.y, mouth.z, 6, 3.0, 1.5, 3.0, 0.05);
        } else if (age == CLOSE_START_TICKS) {
            release(); // the mouth closes — every pull ends
            level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.EVOKER_FANGS_ATTACK, SoundSource.PLAYERS, 5.0F, 0.5F); // the slam
        }
        if (age >= LIFETIME_TICKS) {
            AsrielArsenal.onHyperGonerFinished(owner);
            this.discard();
        }
    }

    // ---- the pull ----

    private AABB pullArea() {
        return new AABB(mouth(), mouth()).inflate(PULL_RADIUS);
    }

    private void pull(LivingEntity owner) {
        Vec3 mouth = mouth();
        long until = this.level().getGameTime() + PULL_MARK_TICKS;
        for (LivingEntity target : this.level().getEntitiesOfClass(LivingEntity.class, pullArea(), e -> AsrielDamage.canTarget(owner, e))) {
            Vec3 feetTarget = mouth.subtract(0.0, target.getBbHeight() * 0.5, 0.0);
            Vec3 toMouth = feetTarget.subtract(target.position());
            double distance = toMouth.length();
            if (distance > PULL_RADIUS) continue;
            Vec3 step = distance < 1.0E-3 ? Vec3.ZERO : toMouth.scale(Math.min(PULL_SPEED, distance) / distance);
            target.getPersistentData().putLong(TAG_PULLED_UNTIL, until);
            target.fallDistance = 0.0F;
            if (target instanceof ServerPlayer player) {
                // Players are moved by a teleport each step, since their motion is client-controlled.
                player.connection.teleport(player.getX() + step.x, player.getY() + step.y, player.getZ() + step.z, player.getYRot(), player.getXRot());
            } else {
                target.noPhysics = true; // lets it pass through blocks on the way in
                target.setDeltaMovement(step);
                target.hurtMarked = true; // sync motion to clients
            }
        }
    }

    /** Ends the pull mark of every pulled target in range. */
    private void release() {
        for (LivingEntity target : this.level().getEntitiesOfClass(LivingEntity.class, pullArea(), HyperGonerEntity::isBeingPulled)) {
            endPull(target);
        }
    }

    /** Removes one target's pull mark and restores clipping for non-players. */
    public static void endPull(LivingEntity target) {
        target.getPersistentData().remove(TAG_PULLED_UNTIL);
        if (!(target instanceof Player)) target.noPhysics = false;
    }

    // ---- the volley ----

    private void spawnDiamonds(LivingEntity owner) {
        RandomSource random = this.random;
        Vec3 mouth = mouth();
        for (int i = 0; i < DIAMONDS_PER_TICK; i++) {
            Vec3 dir = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian());
            if (dir.lengthSqr() < 1.0E-4) continue;
            double distance = Mth.lerp(random.nextDouble(), DIAMOND_SPAWN_MIN, DIAMOND_SPAWN_MAX);
            GonerDiamondEntity.launch(owner, mouth.add(dir.normalize().scale(distance)), mouth);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag nbt) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag nbt) {}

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
