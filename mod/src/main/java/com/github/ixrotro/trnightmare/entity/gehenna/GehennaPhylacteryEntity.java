package com.github.ixrotro.trnightmare.entity.gehenna;

import com.github.ixrotro.trnightmare.config.mob.LichOfGehennaConfig;
import com.github.ixrotro.trnightmare.registry.entity.LichOfGehennaRegistration;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stationary soul vessel of the Lich of Gehenna. While it stands and its Lich lives, it raises a
 * knight near itself on an interval. When it shatters, the Lich is notified.
 */
public class GehennaPhylacteryEntity extends Entity {

    /**
     * Health is kept in synched data rather than a plain field so clients can read it through
     * healthShare() for rendering.
     */
    private static final EntityDataAccessor<Float> HEALTH =
            SynchedEntityData.defineId(GehennaPhylacteryEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> MAX_HEALTH =
            SynchedEntityData.defineId(GehennaPhylacteryEntity.class, EntityDataSerializers.FLOAT);
    /** Owning Lich's entity id. -1 until the Lich claims it. */
    private static final EntityDataAccessor<Integer> LICH =
            SynchedEntityData.defineId(GehennaPhylacteryEntity.class, EntityDataSerializers.INT);
    /** Tick at which this shard rose from the earth. -1 means not yet born. */
    private static final EntityDataAccessor<Integer> BORN =
            SynchedEntityData.defineId(GehennaPhylacteryEntity.class, EntityDataSerializers.INT);
    /** Tick at which this shard was destroyed. -1 means still standing. */
    private static final EntityDataAccessor<Integer> SHATTERED =
            SynchedEntityData.defineId(GehennaPhylacteryEntity.class, EntityDataSerializers.INT);
    /** Tick of the last hit taken. Drives the hit flash. */
    private static final EntityDataAccessor<Integer> HIT =
            SynchedEntityData.defineId(GehennaPhylacteryEntity.class, EntityDataSerializers.INT);

    /** Ticks the shard takes to rise out of the earth. */
    public static final int RISE_TICKS = 30;
    /** Ticks the shatter burst plays before the entity is removed. */
    public static final int SHATTER_TICKS = 24;

    @Nullable
    private UUID lich;
    /**
     * Not saved, so it restarts at 0 after a reload. It only counts ticks while a living owner is
     * found.
     */
    private int raiseTimer;

    public GehennaPhylacteryEntity(EntityType<? extends GehennaPhylacteryEntity> type, Level level) {
        super(type, level);
        // No physics and no gravity keep the shard floating where place() put it, 1.5 blocks above
        // the floor.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /**
     * Rises a new shard near {@code owner}, preferring a spot free of collisions, and returns it.
     */
    @Nullable
    public static GehennaPhylacteryEntity place(ServerLevel level, LichOfGehennaEntity owner) {
        GehennaPhylacteryEntity shard =
                new GehennaPhylacteryEntity(LichOfGehennaRegistration.PHYLACTERY.get(), level);

        Vec3 spot = spot(level, owner);
        shard.moveTo(spot.x, spot.y, spot.z, 0.0F, 0.0F);

        // Config health is floored at 1 so a shard never spawns already broken. A configured 0
        // gives 1 HP.
        float hp = (float) Math.max(1.0, LichOfGehennaConfig.get().phylacteryHealth);
        shard.entityData.set(MAX_HEALTH, hp);
        shard.entityData.set(HEALTH, hp);
        shard.entityData.set(LICH, owner.getId());
        // Stamping BORN with the game time lets age() measure the rise from placement on both
        // sides.
        shard.entityData.set(BORN, (int) level.getGameTime());
        shard.lich = owner.getUUID();

        level.addFreshEntity(shard);
        level.playSound(null, spot.x, spot.y, spot.z, SoundEvents.RESPAWN_ANCHOR_CHARGE,
                SoundSource.HOSTILE, 3.0F, 0.5F);
        level.playSound(null, spot.x, spot.y, spot.z, SoundEvents.SOUL_ESCAPE.value(),
                SoundSource.HOSTILE, 3.0F, 0.4F);
        return shard;
    }

    /**
     * An unobstructed point above the floor inside the ring band around the owner, or a point behind
     * the owner if none is found.
     */
    private static Vec3 spot(ServerLevel level, LichOfGehennaEntity owner) {
        for (int attempt = 0; attempt < 16; attempt++) {
            // Random angle in [0, 2π) around the owner.
            double a = owner.getRandom().nextDouble() * (float) (Math.PI * 2.0);
            // Radius falls in [10, 16) blocks, keeping the shard out of melee range of the Lich.
            double r = 10.0 + owner.getRandom().nextDouble() * 6.0;
            double x = owner.getX() + Math.cos(a) * r;
            double z = owner.getZ() + Math.sin(a) * r;
            // The floor is searched from 4 blocks above the Lich. Candidates more than 10 blocks
            // above or below it are rejected.
            double y = owner.floorBelow(x, owner.getY() + 4.0, z);
            if (Math.abs(y - owner.getY()) > 10.0) continue;

            Vec3 at = new Vec3(x, y + 1.5, z);
            // The spot must clear a 1.2 × 2 × 1.2 box centred on the shard.
            if (!level.noCollision(new AABB(at, at).inflate(0.6, 1.0, 0.6))) continue;
            return at;
        }
        // After 16 failed tries, the shard goes 8 blocks behind the owner. This point is not
        // checked for collisions.
        Vec3 fallback = owner.position().add(owner.forward().scale(-8.0));
        return fallback.add(0.0, 1.5, 0.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(HEALTH, 1.0F);
        builder.define(MAX_HEALTH, 1.0F);
        builder.define(LICH, -1);
        builder.define(BORN, -1);
        builder.define(SHATTERED, -1);
        // Starting at -100 makes hitAge() large on a fresh shard, so no hit flash shows before the
        // first hit.
        builder.define(HIT, -100);
    }

    public float health() {
        return this.entityData.get(HEALTH);
    }

    /** 0..1. */
    public float healthShare() {
        // A max of at least 1 avoids dividing by zero. The result is clamped into 0..1.
        return Mth.clamp(this.health() / Math.max(1.0F, this.entityData.get(MAX_HEALTH)), 0.0F, 1.0F);
    }

    public int lichId() {
        return this.entityData.get(LICH);
    }

    /** Fractional age, for the rise. */
    public float age(float partialTicks) {
        int born = this.entityData.get(BORN);
        // Falls back to tickCount while BORN is unset, for example on a client before the synced
        // value arrives.
        if (born < 0) return this.tickCount + partialTicks;
        return (this.level().getGameTime() - born) + partialTicks;
    }

    /** Fractional age since it shattered, or -1 while it still stands. */
    public float shatterAge(float partialTicks) {
        int at = this.entityData.get(SHATTERED);
        if (at < 0) return -1.0F;
        return (this.level().getGameTime() - at) + partialTicks;
    }

    /** Fractional ticks since the last hit, for the hit flash. */
    public float hitAge(float partialTicks) {
        return (this.level().getGameTime() - this.entityData.get(HIT)) + partialTicks;
    }

    @Nullable
    private LichOfGehennaEntity owner(ServerLevel level) {
        if (this.lich == null) return null;
        // Null unless the owner UUID resolves to a loaded, living Lich in this level.
        return level.getEntity(this.lich) instanceof LichOfGehennaEntity lich && lich.isAlive()
                ? lich : null;
    }

    @Override
    public void tick() {
        super.tick();
        if (!(this.level() instanceof ServerLevel level)) return;

        // Checked first, so a broken shard never raises knights while its burst plays.
        if (this.shatterAge(0.0F) >= 0.0F) {
            // Shattered. Linger just long enough for the burst to play, then clear away the fragments.
            if (this.shatterAge(0.0F) >= SHATTER_TICKS) this.discard();
            return;
        }

        LichOfGehennaEntity owner = this.owner(level);
        if (owner == null) {
            // Without a living Lich the shard lingers briefly, then removes itself.
            if (this.tickCount > 40) this.discard();
            return;
        }
        // Entity ids are not stable across reloads, but the UUID is, so the synced id is refreshed
        // from the resolved owner.
        if (this.entityData.get(LICH) != owner.getId()) {
            this.entityData.set(LICH, owner.getId());
        }

        // Idle hum so its position in the world is readable at a distance.
        if (this.tickCount % 30 == 0) {
            level.playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.RESPAWN_ANCHOR_AMBIENT, SoundSource.HOSTILE, 1.5F, 0.6F);
        }

        // The interval is floored at 40 ticks, whatever the config says.
        if (++this.raiseTimer >= Math.max(40, LichOfGehennaConfig.get().phylacteryRaiseInterval)) {
            this.raiseTimer = 0;
            owner.raiseKnightNear(level, this.position());
        }
    }

    @Override
    public boolean isPickable() {
        // Once shattered, hits and targeting pass through it.
        return this.shatterAge(0.0F) < 0.0F;
    }

    @Override
    public boolean isAttackable() {
        return true;
    }

    @Override
    public boolean hurt(@NotNull DamageSource source, float amount) {
        if (this.isInvulnerableTo(source)) return false;
        if (this.level().isClientSide()) return false;
        if (this.shatterAge(0.0F) >= 0.0F) return false;

        // A freshly risen shard cannot be broken during its own emergence animation.
        if (this.age(0.0F) < RISE_TICKS) return false;

        Entity attacker = source.getEntity();
        // Knights and the Lich itself never count.
        if (attacker instanceof LichOfGehennaEntity) return false;
        // Damage from anything carrying this tag is ignored.
        if (attacker != null && attacker.getTags().contains("trnightmare_gehenna_knight")) return false;

        // Without an attacker, only explosions and invulnerability-bypassing damage count. Fall
        // damage and fire, for example, are ignored.
        if (attacker == null && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && !source.is(DamageTypeTags.IS_EXPLOSION)) return false;

        // Health is clamped at 0, so overkill damage never leaves a negative value.
        float remaining = Math.max(0.0F, this.health() - amount);
        this.entityData.set(HEALTH, remaining);
        this.entityData.set(HIT, (int) this.level().getGameTime());
        this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.HOSTILE, 2.0F, 0.5F);

        if (remaining <= 0.0F && this.level() instanceof ServerLevel level) {
            this.entityData.set(SHATTERED, (int) level.getGameTime());
            level.playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 4.0F, 0.4F);
            level.playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.HOSTILE, 4.0F, 0.5F);
            // The Lich is told only if it is still loaded and alive.
            LichOfGehennaEntity owner = this.owner(level);
            if (owner != null) owner.phylacteryShattered(this);
        }
        return true;
    }

    @Override
    public boolean shouldBeSaved() {
        // Shattered shards are never written to disk, so a reload cannot bring back a broken one.
        return this.shatterAge(0.0F) < 0.0F && super.shouldBeSaved();
    }

    @Override
    protected void readAdditionalSaveData(@NotNull CompoundTag tag) {
        this.entityData.set(MAX_HEALTH, Math.max(1.0F, tag.getFloat("MaxHealth")));
        // Floored at 1 so a loaded shard is never at zero HP. A missing tag reads 0 and becomes 1.
        this.entityData.set(HEALTH, Math.max(1.0F, tag.getFloat("Health")));
        // Back-dating BORN by RISE_TICKS skips the rise animation and the rise immunity after a
        // load.
        this.entityData.set(BORN, (int) this.level().getGameTime() - RISE_TICKS);
        // Without a saved owner the shard finds no Lich and discards itself after 40 ticks.
        this.lich = tag.hasUUID("Lich") ? tag.getUUID("Lich") : null;
    }

    @Override
    protected void addAdditionalSaveData(@NotNull CompoundTag tag) {
        tag.putFloat("MaxHealth", this.entityData.get(MAX_HEALTH));
        tag.putFloat("Health", this.health());
        if (this.lich != null) tag.putUUID("Lich", this.lich);
    }
}
