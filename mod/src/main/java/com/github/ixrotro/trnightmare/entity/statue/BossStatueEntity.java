/*
 * Keeps a boss entity type id and a stage number in synced entity data, and can build a standalone
 * instance of that boss type posed at its own position and yaw. The hitbox comes from that built
 * instance. It is cached until the id or stage changes on sync, so setBoss, onSyncedDataUpdated
 * and getDimensions work as one chain. The statue can't be pushed, ignores explosions and can only
 * be removed by a hit from a creative or operator-level player. Id and stage persist under the
 * Boss and Stage tags.
 */
package com.github.ixrotro.trnightmare.entity.statue;

import com.github.ixrotro.trnightmare.entity.StagedBoss;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class BossStatueEntity extends Entity {

    private static final EntityDataAccessor<String> BOSS =
            SynchedEntityData.defineId(BossStatueEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> STAGE =
            SynchedEntityData.defineId(BossStatueEntity.class, EntityDataSerializers.INT);

    /**
     * Cached hitbox of the built model; null means getDimensions must rebuild it on its next call.
     */
    @Nullable
    private EntityDimensions statueSize;

    public BossStatueEntity(EntityType<? extends BossStatueEntity> type, Level level) {
        super(type, level);
        // Rendered even when its own bounding box is off screen, and counts as an obstacle to
        // block placement.
        this.noCulling = true;
        this.blocksBuilding = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(BOSS, "");
        builder.define(STAGE, 0);
    }

    public String bossId() {
        return this.entityData.get(BOSS);
    }

    public int stage() {
        return this.entityData.get(STAGE);
    }

    /**
     * Negative stages are clamped, so setBoss(id, -3) stores 0, which createModel treats as having
     * no stage.
     */
    public void setBoss(ResourceLocation id, int stage) {
        this.entityData.set(BOSS, id.toString());
        this.entityData.set(STAGE, Math.max(0, stage));
    }

    /**
     * Empty when the stored string isn't a valid resource location or names no registered entity
     * type.
     */
    public Optional<EntityType<?>> bossType() {
        ResourceLocation id = ResourceLocation.tryParse(this.bossId());
        return id == null ? Optional.empty() : BuiltInRegistries.ENTITY_TYPE.getOptional(id);
    }

    /**
     * Builds a fresh entity of the boss type, which isn't added to the level here. Returns null
     * when the type is unknown, when creation throws, or when creation yields null.
     */
    @Nullable
    public Entity createModel() {
        EntityType<?> type = this.bossType().orElse(null);
        if (type == null) return null;

        Entity model;
        try {
            model = type.create(this.level());
        } catch (RuntimeException ex) {
            return null;
        }
        if (model == null) return null;

        // Body and head rotations, including their previous-tick copies, all get the statue's yaw,
        // so the model faces one way without interpolating from another angle.
        float yaw = this.getYRot();
        model.moveTo(this.getX(), this.getY(), this.getZ(), yaw, 0.0F);
        if (model instanceof LivingEntity living) {
            living.yBodyRot = yaw;
            living.yBodyRotO = yaw;
            living.yHeadRot = yaw;
            living.yHeadRotO = yaw;
        }
        // Stage 0 means default, so statueStage is called only for positive stages and only on
        // bosses implementing StagedBoss.
        if (model instanceof StagedBoss staged && this.stage() > 0) {
            staged.statueStage(this.stage());
        }
        return model;
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Clearing the cache before refreshDimensions forces getDimensions to rebuild the model
        // for the new id or stage.
        if (BOSS.equals(key) || STAGE.equals(key)) {
            this.statueSize = null;
            this.refreshDimensions();
        }
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        if (this.bossId().isEmpty()) return super.getDimensions(pose);
        if (this.statueSize == null) {
            Entity model = this.createModel();
            // Falls back to default dimensions if no model can be built. That fallback is cached
            // too, so a failed build isn't retried until BOSS or STAGE changes.
            this.statueSize = model != null ? model.getDimensions(Pose.STANDING) : super.getDimensions(pose);
        }
        return this.statueSize;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage is ignored on the client and after removal; any other source or attacker leaves
        // the statue intact and returns false.
        if (this.level().isClientSide() || this.isRemoved()) return false;
        if (source.getEntity() instanceof Player player
                && (player.getAbilities().instabuild || player.hasPermissions(2))) {
            this.discard();
            return true;
        }
        return false;
    }

    @Override
    public boolean isPickable() {
        return !this.isRemoved();
    }

    @Override
    public boolean canBeCollidedWith() {
        return true;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean ignoreExplosion(Explosion explosion) {
        return true;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Setting through entityData fires onSyncedDataUpdated when the value changes, which
        // clears the cached size; missing tags read as an empty string and 0.
        this.entityData.set(BOSS, tag.getString("Boss"));
        this.entityData.set(STAGE, tag.getInt("Stage"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putString("Boss", this.bossId());
        tag.putInt("Stage", this.stage());
    }
}
