/*
 * Spawns and runs mirrored illusions. copy writes the owner, source, size and lifetime into synced
 * data before adding the entity, so clients get these values and size the hitbox from WIDTH and
 * HEIGHT. On the server, tick expires the illusion when its life runs out or the owner check
 * fails, and hurt pops it on entity-caused damage. Both paths end in vanish, which the gone flag
 * lets act only once. The illusion is never saved, despawned, leashed or looted, and it treats its
 * owner and that owner's other illusions as allies.
 */
package com.github.ixrotro.trnightmare.entity.invasion;

import com.github.ixrotro.trnightmare.network.play2client.HerrittLordFxPacket;
import com.github.ixrotro.trnightmare.registry.entity.InvasionRegistration;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Short-lived copy of a living entity, owned by another entity. It mirrors the source's
 * size and facing, pops on the first hit from an entity, and fades when its life runs out
 * or its owner is gone.
 */
public class HerrittIllusionEntity extends PathfinderMob {
    /**
     * UUID of the owning entity, read by ownedBy, owner and isAlliedTo.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.defineId(
            HerrittIllusionEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * UUID of the mirrored entity.
     */
    private static final EntityDataAccessor<Optional<UUID>> SOURCE = SynchedEntityData.defineId(
            HerrittIllusionEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * Network id of the mirrored entity, or -1 until copy sets it.
     */
    private static final EntityDataAccessor<Integer> SOURCE_ID = SynchedEntityData.defineId(
            HerrittIllusionEntity.class, EntityDataSerializers.INT);
    /**
     * Whether the mirrored entity is a player.
     */
    private static final EntityDataAccessor<Boolean> PLAYER = SynchedEntityData.defineId(
            HerrittIllusionEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Hitbox width read by getDefaultDimensions, floored at 0.3 by copy.
     */
    private static final EntityDataAccessor<Float> WIDTH = SynchedEntityData.defineId(
            HerrittIllusionEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Hitbox height read by getDefaultDimensions, floored at 0.5 by copy.
     */
    private static final EntityDataAccessor<Float> HEIGHT = SynchedEntityData.defineId(
            HerrittIllusionEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Tick count at which tick expires the illusion.
     */
    private static final EntityDataAccessor<Integer> LIFE = SynchedEntityData.defineId(
            HerrittIllusionEntity.class, EntityDataSerializers.INT);

    /** Set once the illusion has vanished, so it resolves only once. */
    private boolean gone;

    /**
     * No experience is given for this mob.
     */
    public HerrittIllusionEntity(EntityType<? extends HerrittIllusionEntity> type, Level level) {
        super(type, level);
        this.xpReward = 0;
    }

    /**
     * hurt never calls the base damage logic, so this 1 health is never lowered through hurt.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.FOLLOW_RANGE, 16.0);
    }

    /**
     * Spawns an illusion that mirrors {@code source} at {@code at}, owned by {@code owner},
     * lasting at least 20 ticks. Returns null if the entity could not be added.
     */
    @Nullable
    public static HerrittIllusionEntity copy(ServerLevel level, LivingEntity owner,
                                             LivingEntity source, Vec3 at, int lifeTicks) {
        HerrittIllusionEntity illusion = new HerrittIllusionEntity(
                InvasionRegistration.HERRITT_ILLUSION.get(), level);
        // All synced fields are set before addFreshEntity, so the spawn data clients receive
        // already holds them.
        illusion.entityData.set(OWNER, Optional.of(owner.getUUID()));
        illusion.entityData.set(SOURCE, Optional.of(source.getUUID()));
        illusion.entityData.set(SOURCE_ID, source.getId());
        illusion.entityData.set(PLAYER, source instanceof Player);
        // A source 0.2 wide gives a 0.3-wide illusion, while larger sources keep their own size.
        illusion.entityData.set(WIDTH, Math.max(0.3F, source.getBbWidth()));
        illusion.entityData.set(HEIGHT, Math.max(0.5F, source.getBbHeight()));
        // A lifeTicks of 5 becomes 20, so every copy lasts at least one second.
        illusion.entityData.set(LIFE, Math.max(20, lifeTicks));
        // The hitbox was computed from the 0.6 by 1.8 defaults at construction, so it must be
        // rebuilt from the copied size.
        illusion.refreshDimensions();
        // nextFloat is in [0, 1), so the yaw differs from the source's by up to 45 degrees either
        // way.
        float yaw = source.getYRot() + (level.getRandom().nextFloat() - 0.5F) * 90.0F;
        illusion.moveTo(at.x, at.y, at.z, yaw, source.getXRot());
        // Body and head get the same yaw as the entity, so the copy does not visibly turn on its
        // first tick.
        illusion.yBodyRot = yaw;
        illusion.yHeadRot = yaw;
        // If the add fails, no effect packet is sent and the caller gets null.
        if (!level.addFreshEntity(illusion)) {
            return null;
        }
        // The spawn effect is sent only after a successful add, so the id it carries belongs to a
        // live entity.
        HerrittLordFxPacket.send(level, illusion.getId(), 3,
                20, illusion.position(), illusion.getBbWidth(), illusion.getBbHeight());
        return illusion;
    }

    // ── Data ──────────────────────────────────────────────────────────────────

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(OWNER, Optional.empty());
        builder.define(SOURCE, Optional.empty());
        // The defaults below apply until copy overwrites them. LIFE is 400 for an illusion made
        // any other way.
        builder.define(SOURCE_ID, -1);
        builder.define(PLAYER, false);
        builder.define(WIDTH, 0.6F);
        builder.define(HEIGHT, 1.8F);
        builder.define(LIFE, 400);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // When a client receives a new size, it rebuilds the bounding box from it.
        if (WIDTH.equals(key) || HEIGHT.equals(key)) {
            this.refreshDimensions();
        }
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        return EntityDimensions.scalable(
                this.entityData.get(WIDTH), this.entityData.get(HEIGHT));
    }

    @Override
    protected void registerGoals() {
        // Lower numbers have higher priority, so staying afloat wins over strolling and looking.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(2, new RandomStrollGoal(this, 0.9, 15));
        this.goalSelector.addGoal(3, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(4, new RandomLookAroundGoal(this));
    }

    // ── Accessors ─────────────────────────────────────────────────────────────

    @Nullable public UUID ownerId() { return this.entityData.get(OWNER).orElse(null); }
    @Nullable public UUID sourceId() { return this.entityData.get(SOURCE).orElse(null); }
    public int sourceEntityId() { return this.entityData.get(SOURCE_ID); }
    public boolean copiesPlayer() { return this.entityData.get(PLAYER); }
    public int life() { return this.entityData.get(LIFE); }

    public boolean ownedBy(@Nullable Entity entity) {
        // Returns false for a null entity or when no owner id is set, because equals(null) is
        // false.
        return entity != null && entity.getUUID().equals(ownerId());
    }

    @Nullable
    public LivingEntity owner() {
        UUID id = ownerId();
        // Resolves only on the server and only to a living owner, so on the client this is always
        // null.
        return id != null && this.level() instanceof ServerLevel level
                && level.getEntity(id) instanceof LivingEntity living && living.isAlive() ? living : null;
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @Override
    public void tick() {
        super.tick();
        // Lifetime and owner checks run only on the server, and stop once the illusion has
        // vanished.
        if (this.level().isClientSide() || this.gone) {
            return;
        }
        // An ignored illusion expires quietly once its life runs out.
        if (this.tickCount >= this.life()) {
            this.vanish(false);
            return;
        }
        // Once a second: the illusion dies with its owner or when the owner leaves the level.
        if (this.tickCount % 20 == 0) {
            LivingEntity owner = owner();
            // Vanishes when the owner is dead, not found in this level, or no longer in the same
            // level.
            if (owner == null || owner.level() != this.level()) {
                this.vanish(false);
            }
        }
    }

    /**
     * Plays the pop or fade effect and sound once, then discards the illusion.
     */
    public void vanish(boolean popped) {
        // The flag stops a second call from sending effects again when hurt and tick both trigger
        // in the same tick.
        if (this.gone || this.level().isClientSide()) {
            return;
        }
        this.gone = true;
        if (this.level() instanceof ServerLevel level) {
            // popped picks between the pop and fade effects. A pop also plays louder (1.0) and
            // lower-pitched (1.3) than a fade (0.6, 1.6).
            HerrittLordFxPacket.send(level, this.getId(),
                    popped ? 4 : 5, 24,
                    this.position(), this.getBbWidth(), this.getBbHeight());
            level.playSound(null, this.getX(), this.getY(), this.getZ(),
                    popped ? SoundEvents.AMETHYST_CLUSTER_BREAK : SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.PLAYERS, popped ? 1.0F : 0.6F, popped ? 1.3F : 1.6F);
        }
        // Discarding happens outside the ServerLevel check, so the entity is removed even if no
        // effects play.
        this.discard();
    }

    // ── A single hit breaks it ────────────────────────────────────────────────

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Returns false on the client and after vanishing, so nothing registers a hit.
        if (this.level().isClientSide() || this.gone) {
            return false;
        }
        // Only damage with an attacker or projectile, or damage that bypasses
        // invulnerability, pops the illusion; environmental damage is ignored.
        if (source.getEntity() != null || source.getDirectEntity() != null
                || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            vanish(true);
            // Returns true without calling the base method, so health is untouched and popping is
            // the only outcome of a hit.
            return true;
        }
        return false;
    }

    // ── Alliance and persistence rules ────────────────────────────────────────

    @Override
    public boolean isAlliedTo(Entity entity) {
        // && binds tighter than ||, so this is: the owner, or another illusion with the same
        // non-null owner, or a vanilla ally.
        return ownedBy(entity)
                || entity instanceof HerrittIllusionEntity other
                && ownerId() != null && ownerId().equals(other.ownerId())
                || super.isAlliedTo(entity);
    }

    /**
     * Never written to chunk saves, so illusions do not survive an unload or restart.
     */
    @Override public boolean shouldBeSaved() { return false; }
    @Override public boolean removeWhenFarAway(double d) { return false; }
    @Override public void checkDespawn() { }
    @Override protected boolean shouldDropLoot() { return false; }
    @Override public boolean canBeLeashed() { return false; }
}
