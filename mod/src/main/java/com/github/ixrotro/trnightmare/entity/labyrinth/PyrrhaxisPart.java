/*
 * A hitbox piece of a parent entity that hands its damage and pick result to that parent. The
 * parent sizes it through resize and toggles it with expose, and it can be picked only while it is
 * exposed and the parent is alive. It keeps no synced data and is never written to disk, so the
 * parent must rebuild it after a reload.
 */
package com.github.ixrotro.trnightmare.entity.labyrinth;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.entity.PartEntity;

import org.jetbrains.annotations.Nullable;

/** A targetable region of a {@link PyrrhaxisEntity}; damage is forwarded to the parent. */
public class PyrrhaxisPart extends PartEntity<PyrrhaxisEntity> {

    /**
     * Starts from the constructor sizes and is returned for every pose by getDimensions.
     */
    private EntityDimensions size;
    /**
     * Defaults to false, so a new part cannot be picked until expose(true) is called.
     */
    private boolean exposed;

    public PyrrhaxisPart(PyrrhaxisEntity parent, float width, float height) {
        super(parent);
        this.size = EntityDimensions.scalable(width, height);
        // Rebuilds the bounding box from size; without this the box stays at the default
        // dimensions.
        this.refreshDimensions();
    }

    /** Resizes the hitbox when either dimension changes by more than 0.01. */
    void resize(float width, float height) {
        // Small drift is ignored, for example a width going from 1.0 to 1.005, which avoids
        // rebuilding the box every tick.
        if (Math.abs(this.size.width() - width) > 0.01F || Math.abs(this.size.height() - height) > 0.01F) {
            this.size = EntityDimensions.scalable(width, height);
            this.refreshDimensions();
        }
    }

    /** Only exposed parts can be picked. */
    void expose(boolean exposed) { this.exposed = exposed; }
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}

    @Override
    public boolean isPickable() {
        return this.getParent().isAlive() && exposed;
    }

    @Nullable
    @Override
    public ItemStack getPickResult() {
        return this.getParent().getPickResult();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The part's own invulnerability is checked first, so those sources never reach the
        // parent.
        if (this.isInvulnerableTo(source)) return false;
        return this.getParent().hurt(source, amount);
    }

    @Override
    public boolean is(Entity entity) {
        // Also answers true for the parent, so comparisons against the parent include its parts.
        return this == entity || this.getParent() == entity;
    }

    @Override
    public boolean shouldBeSaved() { return false; }

    @Override
    public EntityDimensions getDimensions(Pose pose) { return this.size; }
}
