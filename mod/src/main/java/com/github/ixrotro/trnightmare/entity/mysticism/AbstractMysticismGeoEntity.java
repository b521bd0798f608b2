/*
 * Gives GeckoLib-animated effect entities a shared base: each instance ignores physics and
 * gravity, is invulnerable and has render culling switched off. The base defines no synced data
 * and saves nothing extra, leaving both to subclasses. GeckoLib reads animation time from the
 * entity's own tick count and rotation from its current yaw and pitch.
 */
package com.github.ixrotro.trnightmare.entity.mysticism;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Base for Mysticism GeckoLib entities. */
public abstract class AbstractMysticismGeoEntity extends Entity implements GeoAnimatable {

    /**
     * One animation cache per entity instance, created during construction with this entity as its
     * owner.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    protected AbstractMysticismGeoEntity(EntityType<? extends AbstractMysticismGeoEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.noCulling = true;
        this.setInvulnerable(true);
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public double getTick(Object animatable) {
        // Animation time starts from zero for each new instance, so a looping or one-shot
        // animation begins fresh whenever the entity is created.
        return this.tickCount;
    }

    @Override
    public float getViewYRot(float partialTicks) {
        return this.getYRot();
    }

    @Override
    public float getViewXRot(float partialTicks) {
        return this.getXRot();
    }
}
