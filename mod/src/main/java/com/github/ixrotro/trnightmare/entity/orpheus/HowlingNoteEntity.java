/*
 * An entity that circles a living target and can later be armed to explode. The target's network
 * id, slot, note count and fuse are synced so clients can draw the orbit, while the owner and
 * target UUIDs live only on the server instance. `bind` must run first to set these values. After
 * that, each server tick either runs down an armed fuse to `HowlingNotes.explode`, or ages an idle
 * note and reports it to `HowlingNotes`. Damage or a casting target hands the note to
 * `HowlingNotes.chain`.
 */
package com.github.ixrotro.trnightmare.entity.orpheus;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.orpheus.HowlingNotes;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class HowlingNoteEntity extends Entity {
    private static final EntityDataAccessor<Integer> TARGET = SynchedEntityData.defineId(HowlingNoteEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> SLOT = SynchedEntityData.defineId(HowlingNoteEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> COUNT = SynchedEntityData.defineId(HowlingNoteEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> FUSE = SynchedEntityData.defineId(HowlingNoteEntity.class, EntityDataSerializers.INT);

    @Nullable private UUID ownerId;
    @Nullable private UUID targetId;
    /**
     * Lifetime in ticks for an idle note; it stops counting down once the note is armed.
     */
    private int life = 1200;

    public HowlingNoteEntity(EntityType<? extends HowlingNoteEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // A fuse of -1 marks an idle note, since `armed` only tests for a non-negative fuse.
        builder.define(TARGET, -1);
        builder.define(SLOT, 0);
        builder.define(COUNT, 10);
        builder.define(FUSE, -1);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    public void bind(LivingEntity owner, LivingEntity target, int slot, int count, int lifeTicks) {
        this.ownerId = owner.getUUID();
        this.targetId = target.getUUID();
        // The lifetime is clamped to at least one second: a `lifeTicks` of 5 becomes 20.
        this.life = Math.max(20, lifeTicks);
        this.entityData.set(TARGET, target.getId());
        this.entityData.set(SLOT, slot);
        this.entityData.set(COUNT, count);
        // Places the note on its orbit right away, so it does not first appear at the spawn point.
        this.setPos(orbit(target, 0.0F));
    }

    public int slot() { return this.entityData.get(SLOT); }
    public int count() { return this.entityData.get(COUNT); }
    /** Detonation countdown in ticks; negative while the note still idles. */
    public int fuse() { return this.entityData.get(FUSE); }
    public boolean armed() { return this.fuse() >= 0; }

    /**
     * Starts the detonation countdown. Returns false if the note is removed
     * or already armed.
     */
    public boolean arm(int ticks) {
        if (this.isRemoved() || this.armed()) return false;
        // The fuse is checked before it is decremented, so `arm(3)` reads 3, 2, 1, 0 over four
        // ticks and explodes on the fourth. `arm(0)` explodes on the next tick.
        this.entityData.set(FUSE, ticks);
        return true;
    }

    @Nullable public UUID ownerId() { return this.ownerId; }
    @Nullable public UUID targetId() { return this.targetId; }

    @Nullable
    public LivingEntity owner() {
        // Resolved by UUID on the server only, so on the client this is always null.
        return this.ownerId != null && this.level() instanceof ServerLevel server
                && server.getEntity(this.ownerId) instanceof LivingEntity living ? living : null;
    }

    @Nullable
    public Entity target() {
        // Uses the synced network id, so unlike `owner` it also resolves on the client.
        return this.level().getEntity(this.entityData.get(TARGET));
    }

    public Vec3 orbit(Entity target, float partial) {
        int count = Math.max(1, count());
        // Slots are spread evenly around the circle and drift 0.025 radians per tick. For example,
        // slot 2 of 4 starts at π.
        double angle = slot() * 6.2831855F / count + (this.tickCount + partial) * 0.025;
        // Odd slots sit 0.55 further out. For a target 0.6 wide, slot 2 has radius 0.3 + 1.5 =
        // 1.8.
        double radius = target.getBbWidth() * 0.5 + 1.5 + slot() % 2 * 0.55;
        // Notes are stacked in three heights around the target.
        double lift = 0.15 + slot() % 3 * Math.max(0.55, target.getBbHeight() * 0.35)
                + Math.sin((this.tickCount + partial) * 0.09 + slot()) * 0.12;
        Vec3 base = partial > 0.0F ? target.getPosition(partial) : target.position();
        return base.add(Math.cos(angle) * radius, lift, Math.sin(angle) * radius);
    }

    @Override
    public void tick() {
        super.tick();
        Entity target = target();
        if (target != null) {
            // Runs on both sides so the client also moves the note, before the server-only logic
            // below.
            this.setPos(orbit(target, 0.0F));
        }
        if (!(this.level() instanceof ServerLevel level)) return;

        // Without an owner or a living target only an armed note survives, to finish its countdown.
        if (this.ownerId == null || target == null || !target.isAlive()) {
            if (!this.armed()) {
                this.discard();
                return;
            }
        }

        int fuse = this.fuse();
        if (fuse >= 0) {
            if (fuse == 0) {
                HowlingNotes.explode(level, this);
                this.discard();
            } else {
                this.entityData.set(FUSE, fuse - 1);
            }
            // An armed note returns here, so its lifetime never runs out while the fuse counts
            // down.
            return;
        }

        if (--this.life <= 0) {
            // Unspent notes vanish without exploding.
            this.discard();
            return;
        }

        HowlingNotes.track(this, this.ownerId);
        if (target instanceof LivingEntity living
                && HowlingNotes.casting(living)
                && !HowlingNotes.chantProtected(living, owner())) {
            HowlingNotes.chain(this.ownerId, this);
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Off the server, without an owner, or once removed, the hit does nothing; it is only
        // reported as handled while the note still exists.
        if (this.level().isClientSide() || this.ownerId == null || this.isRemoved()) return !this.isRemoved();
        // Hitting an idle note sets off the chain.
        if (!this.armed()) {
            HowlingNotes.chain(this.ownerId, this);
        }
        return true;
    }

    @Override
    public boolean isPickable() {
        // Lets attacks select the note, which is what allows `hurt` to start the chain.
        return !this.isRemoved();
    }
}
