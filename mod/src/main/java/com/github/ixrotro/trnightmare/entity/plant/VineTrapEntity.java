/*
 * Roots a living entity visually with vines that run from it to fixed world points. spawn packs
 * the anchors into a flat list of doubles inside a CompoundTag and stores target id, life and
 * caster flag in synced data. It then places the entity on the target and adds it to the level.
 * The server tick removes it once rooting ends or its life runs out, and otherwise moves it onto
 * the target. getAnchors decodes the anchor list lazily and caches it until an ANCHORS update
 * clears the cache, and growth turns the entity's age into a 0-1 scale.
 */
package com.github.ixrotro.trnightmare.entity.plant;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Vines rooting an entity to a set of world anchor points. The entity
 * follows its target and stays only while the target is alive, has
 * {@link NightmareMobEffects#VINE_ROOTED} and the trap's life has not
 * run out. Target, anchors, life and origin are synced for rendering;
 * the entity is never saved.
 */
public class VineTrapEntity extends Entity {

    /**
     * Ticks for growth to rise from 0 to 1.
     */
    public static final int GROW_TICKS = 12;
    /**
     * Ticks before the end of life over which growth falls back to 0.
     */
    public static final int RETRACT_TICKS = 10;

    /**
     * Entity id of the rooted target, -1 until spawn sets it.
     */
    private static final EntityDataAccessor<Integer> TARGET =
            SynchedEntityData.defineId(VineTrapEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<CompoundTag> ANCHORS =
            SynchedEntityData.defineId(VineTrapEntity.class, EntityDataSerializers.COMPOUND_TAG);
    /**
     * Lifetime in ticks, compared with tickCount by tick and growth.
     */
    private static final EntityDataAccessor<Integer> LIFE =
            SynchedEntityData.defineId(VineTrapEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> FROM_CASTER =
            SynchedEntityData.defineId(VineTrapEntity.class, EntityDataSerializers.BOOLEAN);

    private static final String TAG_POINTS = "P";

    /**
     * Decoded anchors; cleared when a synced ANCHORS update arrives so the next getAnchors call
     * rebuilds it.
     */
    private @Nullable List<Vec3> anchorCache;

    public VineTrapEntity(EntityType<? extends VineTrapEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.noCulling = true; // the vines reach anchors outside the entity's bounding box
    }

    /** @param anchors world points; @param life ticks before the vines expire. */
    public static VineTrapEntity spawn(Level level, LivingEntity target, List<Vec3> anchors, boolean fromCaster, int life) {
        VineTrapEntity vines = new VineTrapEntity(NightmareEntityTypes.VINE_TRAP.get(), level);
        // Stored as an id, so getTarget only resolves while the target is loaded in this level.
        vines.entityData.set(TARGET, target.getId());
        vines.entityData.set(LIFE, life);
        vines.entityData.set(FROM_CASTER, fromCaster);
        // Flat layout: two anchors become six doubles, x1,y1,z1,x2,y2,z2.
        ListTag points = new ListTag();
        for (Vec3 anchor : anchors) {
            points.add(DoubleTag.valueOf(anchor.x));
            points.add(DoubleTag.valueOf(anchor.y));
            points.add(DoubleTag.valueOf(anchor.z));
        }
        CompoundTag tag = new CompoundTag();
        tag.put(TAG_POINTS, points);
        vines.entityData.set(ANCHORS, tag);
        vines.setPos(target.getX(), target.getY(), target.getZ());
        level.addFreshEntity(vines);
        return vines;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(TARGET, -1);
        builder.define(ANCHORS, new CompoundTag());
        builder.define(LIFE, 0);
        builder.define(FROM_CASTER, false);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (ANCHORS.equals(key)) this.anchorCache = null;
    }

    @Override
    public void tick() {
        super.tick();
        // Clients never discard; removal comes from the server.
        if (this.level().isClientSide()) return;

        LivingEntity target = this.getTarget();
        boolean rooted = target != null && target.isAlive()
                && target.hasEffect(NightmareMobEffects.VINE_ROOTED);
        // With life 60 the vines go on the first tick where tickCount exceeds 60, or earlier once
        // the target loses the effect or dies.
        if (!rooted || this.tickCount > this.getLife()) {
            this.discard();
            return;
        }
        // Follow the target.
        this.setPos(target.getX(), target.getY(), target.getZ());
    }

    public @Nullable LivingEntity getTarget() {
        Entity entity = this.level().getEntity(this.entityData.get(TARGET));
        return entity instanceof LivingEntity living ? living : null;
    }

    public int getLife() {
        return this.entityData.get(LIFE);
    }

    public boolean isFromCaster() {
        return this.entityData.get(FROM_CASTER);
    }

    public List<Vec3> getAnchors() {
        if (this.anchorCache == null) {
            // Reads only double entries under TAG_POINTS; a missing key gives an empty list and no
            // anchors.
            ListTag points = this.entityData.get(ANCHORS).getList(TAG_POINTS, Tag.TAG_DOUBLE);
            List<Vec3> out = new ArrayList<>(points.size() / 3);
            // Incomplete trailing triples are skipped: seven doubles give two anchors.
            for (int i = 0; i + 2 < points.size(); i += 3) {
                out.add(new Vec3(points.getDouble(i), points.getDouble(i + 1), points.getDouble(i + 2)));
            }
            this.anchorCache = out;
        }
        return this.anchorCache;
    }

    /**
     * Growth factor in 0-1 from the entity's own tick clock: ease-out
     * rise over {@link #GROW_TICKS}, linear retract over the last
     * {@link #RETRACT_TICKS} of {@link #getLife()}.
     */
    public float growth(float partialTicks) {
        float age = this.tickCount + partialTicks;
        float in = Math.min(1f, age / GROW_TICKS);
        // With life 60 at age 55 this is 0.5; before the last RETRACT_TICKS it stays at 1.
        float out = Math.min(1f, Math.max(0f, (this.getLife() - age) / RETRACT_TICKS));
        // Ease-out on the rise: at age 6, in is 0.5 and grow is 0.75.
        float grow = 1f - (1f - in) * (1f - in); // ease-out
        // The smaller factor wins, so retraction overrides growth, and a life shorter than
        // GROW_TICKS never reaches full size.
        return Math.min(grow, out);
    }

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

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is a squared distance, so this renders within 128 blocks.
        return distance < 128.0 * 128.0;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Never saved.
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Never saved.
    }
}
