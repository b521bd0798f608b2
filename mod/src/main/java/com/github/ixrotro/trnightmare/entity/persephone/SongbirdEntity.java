/*
 * A flying companion mob that is bound to a holder by UUID and driven entirely from the server
 * tick. Each tick it looks up the holder and discards itself if the holder is missing, dead or no
 * longer accepted by PersephoneSongs.owns. Otherwise it steers toward a perch point, turns toward
 * a target and counts down to its next call. The call tick and target id are synced, so clients
 * can build a Pose from callAge without further data. setup must run after construction: with
 * owner still null, holder() returns null and the first server tick discards the bird.
 */
package com.github.ixrotro.trnightmare.entity.persephone;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.persephone.PersephoneSongs;
import com.github.ixrotro.trnightmare.ability.skill.unique.concerto.ConcertoSongs;
import com.github.ixrotro.trnightmare.registry.entity.PersephoneRegistration;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Flying summoned bird bound to its holder. It perches near the holder, turns toward the
 * current target and periodically calls; it is discarded once the holder is gone.
 */
public class SongbirdEntity extends PathfinderMob implements OwnableEntity {
    /**
     * Kind codes. The constructor picks one from the entity type, and the kind then offsets the
     * flap and bob phases, the first call delay and the voice pitch.
     */
    public static final int BESSIE = 0, DRUMMIE = 1, PADDIE = 2;
    /**
     * Length of the call animation in ticks. pose gives call a half-sine over this window, peaking
     * at age 6.
     */
    public static final int CALL_TICKS = 12;

    /**
     * Game time of the last call, cut to an int. The default of -100 makes callAge at least 100,
     * far outside the 12-tick window, so no call animation plays on spawn.
     */
    private static final EntityDataAccessor<Integer> CALL_TICK =
            SynchedEntityData.defineId(SongbirdEntity.class, EntityDataSerializers.INT);
    /**
     * Entity id of the last call's target, with a default of -1.
     */
    private static final EntityDataAccessor<Integer> TARGET =
            SynchedEntityData.defineId(SongbirdEntity.class, EntityDataSerializers.INT);

    private final int kind;
    private @Nullable UUID owner;
    /**
     * Ticks left until the next call attempt, counted down once per server tick.
     */
    private int nextCall;

    public SongbirdEntity(EntityType<? extends SongbirdEntity> type, Level level) {
        super(type, level);
        // Any type other than the DRUMMIE and PADDIE registrations falls back to BESSIE.
        this.kind = type == PersephoneRegistration.DRUMMIE.get() ? DRUMMIE
                : type == PersephoneRegistration.PADDIE.get() ? PADDIE : BESSIE;
        this.noPhysics = true;
        this.setNoGravity(true);
        this.xpReward = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FLYING_SPEED, 0.6)
                .add(Attributes.FOLLOW_RANGE, 32.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(CALL_TICK, -100);
        builder.define(TARGET, -1);
    }

    public int kind() {
        return this.kind;
    }

    /** Binds the bird to its holder and sets its maximum and current health. */
    public void setup(LivingEntity holder, double maxHealth) {
        this.owner = holder.getUUID();
        AttributeInstance hp = this.getAttribute(Attributes.MAX_HEALTH);
        // A maxHealth below 1 is raised to 1. Health is set afterwards because setHealth is capped
        // by the maximum that was just changed.
        if (hp != null) hp.setBaseValue(Math.max(1.0, maxHealth));
        this.setHealth(this.getMaxHealth());
        // Staggers the first call by kind: BESSIE waits 20 ticks, DRUMMIE 28 and PADDIE 36.
        this.nextCall = 20 + this.kind * 8;
    }

    @Override
    public @Nullable UUID getOwnerUUID() {
        return this.owner;
    }

    public @Nullable LivingEntity holder() {
        // This resolves only on a server level and always returns null on clients, which is why
        // hurt and isAlliedTo skip the holder checks there.
        if (this.owner == null || !(this.level() instanceof ServerLevel sl)) return null;
        Entity e = sl.getEntity(this.owner);
        return e instanceof LivingEntity living ? living : null;
    }

    public void markCall(int targetId) {
        // Only the call tick and target are synced. The call tick is taken from the level game
        // time, which server and clients share.
        this.entityData.set(CALL_TICK, (int) this.level().getGameTime());
        this.entityData.set(TARGET, targetId);
    }

    /** Ticks since the last call, plus the partial tick. */
    public float callAge(float partialTick) {
        // Example: a call marked at game time 1000, read at 1005 with partialTick 0.5, gives 5.5,
        // which is inside the 12-tick window.
        return ((int) this.level().getGameTime() - this.entityData.get(CALL_TICK)) + partialTick;
    }

    public int callTarget() {
        return this.entityData.get(TARGET);
    }

    /** Animation values derived from age, call progress, hurt time and death time. */
    public record Pose(float flap, float beat, float call, float hurt, float alpha, float bob) {}

    /**
     * call is sin(pi*age/12) while 0 <= age < 12 and 0 otherwise; age 3 gives about 0.707. Flap
     * speed rises from 0.55 to 0.9 at the call peak. For DRUMMIE, beat is a sine with its negative
     * half cut off, scaled from 0.3 to 1 by call; for the other kinds it equals call. hurt maps
     * hurtTime 0..10 to 0..1, and alpha fades from 1 to 0 over 20 death ticks.
     */
    public static Pose pose(float animTime, float callAge, int hurtTime, float deathTime, int kind) {
        float call = callAge >= 0 && callAge < CALL_TICKS ? Mth.sin((float) Math.PI * callAge / CALL_TICKS) : 0f;
        float speed = 0.55f + 0.35f * call;
        float flap = Mth.sin(animTime * speed + kind * 1.7f);
        float beat = kind == DRUMMIE ? Math.max(0f, Mth.sin(animTime * 0.5f)) * (0.3f + 0.7f * call) : call;
        float hurt = Mth.clamp(hurtTime / 10f, 0f, 1f);
        float alpha = 1f - Mth.clamp(deathTime / 20f, 0f, 1f);
        float bob = Mth.sin(animTime * 0.12f + kind * 2.1f);
        return new Pose(flap, beat, call, hurt, alpha, bob);
    }

    @Override
    public void tick() {
        super.tick();
        if (!this.level().isClientSide()) serverTick();
    }

    private void serverTick() {
        LivingEntity holder = this.holder();
        // Ownership is checked before anything else. discard removes the bird without dying, so
        // die and PersephoneSongs.fallen are not reached on this path.
        if (holder == null || !holder.isAlive() || !PersephoneSongs.owns(holder, this)) {
            this.discard();
            return;
        }
        // A dying bird neither moves nor calls.
        if (this.isDeadOrDying()) return;

        Vec3 perch = PersephoneSongs.perch(holder, this.kind, this.tickCount);
        Vec3 offset = perch.subtract(this.position());
        double dist = offset.length();
        // Beyond the leash distance the bird snaps to the perch and stops. Inside it, velocity is
        // halved and a pull is added along the offset: at dist 2, pull is 0.44, adding 0.22. The
        // pull caps at 0.9 from about dist 4.1. Within 0.05 nothing is added.
        if (dist > PersephoneSongs.leash()) {
            this.moveTo(perch.x, perch.y, perch.z, this.getYRot(), 0f);
            this.setDeltaMovement(Vec3.ZERO);
        } else if (dist > 0.05) {
            double pull = Math.min(0.9, dist * 0.22);
            this.setDeltaMovement(this.getDeltaMovement().scale(0.5)
                    .add(offset.normalize().scale(pull * 0.5)));
        }

        // Face the target if there is one, else the flight direction, else where the holder looks.
        LivingEntity target = PersephoneSongs.target(holder);
        // 0.004 is a squared horizontal speed of about 0.063 blocks per tick. The fallback
        // direction uses the holder's yaw at zero pitch.
        Vec3 look = target != null ? target.position().subtract(this.position())
                : this.getDeltaMovement().horizontalDistanceSqr() > 0.004
                        ? this.getDeltaMovement()
                        : Vec3.directionFromRotation(0, holder.getYRot());
        if (look.horizontalDistanceSqr() > 0.0001) {
            // atan2 is converted from radians to degrees and shifted by 90 to fit Minecraft yaw,
            // where 0 faces +Z. A look along +Z gives 90 - 90 = 0. Turning is capped at 20 degrees
            // per tick.
            float yaw = (float) (Mth.atan2(look.z, look.x) * 57.2957763671875) - 90f;
            float turned = Mth.approachDegrees(this.getYRot(), yaw, 20f);
            this.setYRot(turned);
            this.yBodyRot = turned;
            this.yHeadRot = turned;
        }

        // After a call attempt, the next wait is callInterval if PersephoneSongs.call returned
        // true; otherwise the bird retries in 5 ticks.
        if (--this.nextCall <= 0) {
            boolean on = PersephoneSongs.call(this, holder, target);
            this.nextCall = on ? PersephoneSongs.callInterval() : 5;
        }
    }

    @Override
    public void travel(Vec3 input) {
        // The input vector is ignored. The bird moves by its current velocity, which then loses
        // 15% per tick, so the velocity set in serverTick is the only steering.
        this.move(MoverType.SELF, this.getDeltaMovement());
        this.setDeltaMovement(this.getDeltaMovement().scale(0.85));
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // These damage types are refused outright, and the return value reports that no damage was
        // taken.
        if (source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.FALL) || source.is(DamageTypes.DROWN)
                || source.is(DamageTypes.CRAMMING)) {
            return false;
        }
        // On the client the holder is never resolved, so the holder and ally check is skipped and
        // super.hurt decides.
        LivingEntity holder = this.level().isClientSide() ? null : this.holder();
        if (holder != null && source.getEntity() instanceof LivingEntity attacker
                && (attacker == holder || ConcertoSongs.isAlly(holder, attacker))) {
            return false;
        }
        return super.hurt(source, amount);
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // PersephoneSongs.fallen is told only on the server, after vanilla death handling has run.
        if (!this.level().isClientSide()) PersephoneSongs.fallen(this);
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        // Allied with its holder by UUID and with any songbird of the same owner, even while the
        // holder is not loaded. Otherwise it defers to the holder's alliances on the server, or to
        // the default team check.
        if (this.owner != null && this.owner.equals(other.getUUID())) return true;
        if (other instanceof SongbirdEntity b && this.owner != null
                && this.owner.equals(b.getOwnerUUID())) return true;
        LivingEntity holder = this.level().isClientSide() ? null : this.holder();
        return holder != null ? holder.isAlliedTo(other) : super.isAlliedTo(other);
    }

    // --- Feature unavailability ---
    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void push(Entity entity) {
    }

    @Override
    protected void doPush(Entity entity) {
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    public boolean causeFallDamage(float distance, float damageMultiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Excluded from chunk saving, so the bird is not restored when its chunk loads again.
        return false;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    public boolean canPickUpLoot() {
        return false;
    }

    @Override
    protected boolean shouldDropLoot() {
        return false;
    }

    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        // Cannot change dimension. If the holder does, holder() finds no entity in this level and
        // the next server tick discards the bird.
        return false;
    }

    // --- Sounds ---
    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.PARROT_AMBIENT;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 240;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.PARROT_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.PARROT_DEATH;
    }

    @Override
    public float getVoicePitch() {
        // The base pitch is 1.2 for BESSIE, 1.35 for DRUMMIE and 1.5 for PADDIE, with a random
        // spread of plus or minus 0.1.
        return 1.2f + 0.15f * this.kind + (this.random.nextFloat() - 0.5f) * 0.2f;
    }

    @Override
    protected float getSoundVolume() {
        return 0.6f;
    }

    @Override
    public boolean shouldShowName() {
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The Owner tag is written only when set. On read, a missing tag leaves owner unchanged.
        if (this.owner != null) tag.putUUID("Owner", this.owner);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("Owner")) this.owner = tag.getUUID("Owner");
    }

    @Override
    public boolean isPersistenceRequired() {
        // Together with removeWhenFarAway returning false, this keeps the mob despawn rules from
        // removing the bird.
        return true;
    }

    public static boolean isSongbird(@Nullable Entity entity) {
        return entity instanceof SongbirdEntity;
    }
}
