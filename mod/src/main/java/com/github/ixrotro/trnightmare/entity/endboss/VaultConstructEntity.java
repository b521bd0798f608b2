package com.github.ixrotro.trnightmare.entity.endboss;

import com.github.ixrotro.trnightmare.config.mob.EndBossConfig;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shared base for the twin Vault constructs. The constructs come as a matched pair; each one
 * finds or spawns its twin, and when one of them dies the survivor enters its boss stage.
 */
public abstract class VaultConstructEntity extends EndBossEntity {

    /** Synced entity id of the twin, or -1 while unpaired. */
    private static final EntityDataAccessor<Integer> PARTNER =
            SynchedEntityData.defineId(VaultConstructEntity.class, EntityDataSerializers.INT);

    /** Twin's UUID, kept so the two find one another again after loads. */
    @Nullable
    private UUID partnerId;

    /** Whether the pairing search has finished (found a twin, or spawned one). */
    private boolean partnerChecked;

    /** How this construct was spawned, replayed onto a twin spawned beside it. */
    private MobSpawnType spawnReason = MobSpawnType.EVENT;

    protected VaultConstructEntity(EntityType<? extends VaultConstructEntity> type, Level level,
            BossEvent.BossBarColor barColor) {
        super(type, level, barColor);
    }

    /** The type the twin is spawned as. */
    protected abstract EntityType<? extends VaultConstructEntity> partnerType();

    /** Whether {@code other} is of this construct's paired type. */
    protected abstract boolean isPartnerClass(Entity other);

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(PARTNER, -1);
    }

    @Override
    public SpawnGroupData finalizeSpawn(@NotNull ServerLevelAccessor level, @NotNull DifficultyInstance difficulty,
            @NotNull MobSpawnType spawnReason, @Nullable SpawnGroupData spawnGroupData) {
        this.spawnReason = spawnReason;
        return super.finalizeSpawn(level, difficulty, spawnReason, spawnGroupData);
    }

    @Override
    public double arenaRadius() {
        EndBossConfig ec = EndBossConfig.get();
        // Arena radius from config, at least 6, or 15 without a config.
        return ec == null ? 15.0 : Math.max(6.0, ec.vaultArena);
    }

    /** Twin constructs have no HP-based phase thresholds. */
    @Override
    protected double phaseThreshold(int phase) {
        return 0.0;
    }

    /** True once this construct has reached its second phase and fights without its twin. */
    public boolean alone() {
        return this.phase() >= 2;
    }

    /** The living twin construct of the matching type, if the pair is intact. */
    @Nullable
    public VaultConstructEntity partner() {
        // -1 matches no entity, so an unpaired construct gets null here.
        Entity e = this.level().getEntity(this.entityData.get(PARTNER));
        return e instanceof VaultConstructEntity v && v.isAlive() && this.isPartnerClass(v) ? v : null;
    }

    /**
     * Binds this construct to its twin: reuses the stored id after a load, otherwise searches
     * nearby, and failing that spawns a twin beside it.
     */
    protected void findPartner() {
        ServerLevel server = this.server();
        if (server == null) return;
        // Once fighting alone, a construct never pairs again.
        if (this.partner() != null || this.alone()) return;

        // Entity ids change across loads, so the saved UUID restores the link. This is retried
        // every tick until it resolves.
        if (this.partnerId != null) {
            Entity e = server.getEntity(this.partnerId);
            if (e instanceof VaultConstructEntity v && v.isAlive() && this.isPartnerClass(v)) {
                this.entityData.set(PARTNER, v.getId());
                return;
            }
        }
        // The wider search and the spawn run only every 20 ticks.
        if ((this.tickCount % 20) != 0) return;

        // A free twin in range binds to us; once two stand bound together they ignore strays.
        for (VaultConstructEntity other : server.getEntitiesOfClass(VaultConstructEntity.class,
                this.getBoundingBox().inflate(40.0),
                o -> o.isAlive() && this.isPartnerClass(o) && (o.partner() == null || o.partner() == this))) {
            // Both sides are bound at once, so the twin skips its own search.
            this.pair(other);
            other.pair(this);
            return;
        }

        // No twin nearby: spawn one beside this construct once it has existed for 40 ticks.
        if (this.partnerChecked || this.tickCount < 40) return;
        this.partnerChecked = true;
        // A remembered twin that is merely unloaded or gone is not replaced.
        if (this.partnerId != null || this.alone()) return;
        VaultConstructEntity twin = this.partnerType().create(server);
        if (twin == null) return;
        // Perpendicular to fwd() in the horizontal plane, so the twin stands 3.5 blocks to the
        // side.
        Vec3 side = new Vec3(-this.fwd().z, 0.0, this.fwd().x);
        Vec3 at = safeLanding(this.position(), this.position().add(side.scale(3.5)));
        twin.moveTo(at.x, at.y, at.z, this.getYRot(), 0.0F);
        twin.finalizeSpawn(server, server.getCurrentDifficultyAt(twin.blockPosition()), this.spawnReason, null);
        if (this.hasHome()) twin.setHome(BlockPos.containing(this.home()));
        // Keeps the spawned twin from spawning a twin of its own.
        twin.partnerChecked = true;
        server.addFreshEntity(twin);
        this.pair(twin);
        twin.pair(this);
    }

    /** Records {@code other} as this construct's twin, by id and for clients. */
    protected void pair(VaultConstructEntity other) {
        this.partnerId = other.getUUID();
        this.partnerChecked = true;
        this.entityData.set(PARTNER, other.getId());
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        this.findPartner();
    }

    /** Speed factor: slower once fighting alone. */
    protected float pace() {
        return this.alone() ? 0.7F : 1.0F;
    }

    /** When this construct dies, its living twin enters its boss stage. */
    @Override
    public void die(@NotNull DamageSource source) {
        super.die(source);
        if (!(this.level() instanceof ServerLevel level)) return;
        // With no remembered twin, every matching construct within 48 blocks is woken, not just
        // one.
        for (VaultConstructEntity other : level.getEntitiesOfClass(VaultConstructEntity.class,
                this.getBoundingBox().inflate(48.0),
                o -> o != this && o.isAlive() && this.isPartnerClass(o)
                        && (this.partnerId == null || this.partnerId.equals(o.getUUID())))) {
            other.enterBossStage(1);
        }
    }

    @Override
    public void addAdditionalSaveData(@NotNull CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (this.partnerId != null) tag.putUUID("Partner", this.partnerId);
        // Saved so a reload does not spawn a second twin.
        tag.putBoolean("PartnerChecked", this.partnerChecked);
    }

    @Override
    public void readAdditionalSaveData(@NotNull CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("Partner")) this.partnerId = tag.getUUID("Partner");
        this.partnerChecked = tag.getBoolean("PartnerChecked");
    }
}
